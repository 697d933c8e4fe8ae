-- School server stand-in seed. Class schedule: the periods of a campus's day, the week's lessons of a class, textbooks.
-- A lesson's teacher is the one who teaches its subject in the class (teach, 00_core.sql and 10_directory.sql).

-- Periods: cs_order = period number, cs_time = its time.
CREATE TABLE sched_period (c_id BIGINT, cs_order INT, cs_time VARCHAR(20), PRIMARY KEY (c_id, cs_order));
INSERT INTO sched_period VALUES (101, 1, '08:00-08:45'), (101, 2, '08:55-09:40'), (101, 3, '10:00-10:45'),
  (101, 4, '10:55-11:40');

-- Lessons of a class in a semester (cs_id of classtab): weekday 1..6 = Monday..Saturday, 0 = Sunday;
-- cr_id = the subject (sj_id); room = where it is held.
CREATE TABLE sched_lesson (cs_id INT, cs_order INT, weekday INT, cr_id INT, room VARCHAR(50),
  PRIMARY KEY (cs_id, cs_order, weekday));
INSERT INTO sched_lesson VALUES
  (1, 1, 1, 1, '301室'), (1, 2, 1, 2, '301室'), (1, 3, 1, 3, '301室'),
  (1, 1, 2, 2, '301室'), (1, 2, 2, 3, '301室'), (1, 4, 2, 1, '301室'),
  (1, 1, 3, 3, '301室'), (1, 3, 3, 2, '301室'),
  (1, 2, 4, 1, '301室'), (1, 4, 4, 2, '301室'),
  (1, 1, 5, 2, '301室'), (1, 2, 5, 1, '301室'),
  (2, 1, 1, 2, '302室'), (2, 4, 3, 2, '302室'), (2, 4, 5, 2, '302室');

-- Textbook of a class's course.
CREATE TABLE sched_book (cs_id INT, cr_id INT, csc_book VARCHAR(100), PRIMARY KEY (cs_id, cr_id));
INSERT INTO sched_book VALUES (1, 1, '语文七年级上册'), (1, 2, '数学七年级上册'), (1, 3, '英语七年级上册'),
  (2, 2, '数学七年级上册');
