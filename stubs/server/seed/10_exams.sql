-- School server stand-in: exams, their arrangement (rooms, seats, timetable, invigilators) and scores
-- (exam arrangement, scores, score warnings; operations in ops/ExamOps.java).
-- Ranks and warnings are not stored: the operations compute them from the scores.

-- Exams of a grade in a campus and semester. Names start with the semester name (StuExamWarn strips it).
CREATE TABLE exam (e_id INT PRIMARY KEY, e_name VARCHAR(100), c_id BIGINT, ss_id INT, g_id INT, e_time DATE, e_EndTime DATE);
INSERT INTO exam VALUES
  (1, '2025-2026学年第一学期月考', 101, 2, 1, DATE '2025-10-09', DATE '2025-10-10'),
  (2, '2025-2026学年第一学期期中考试', 101, 2, 1, DATE '2025-11-12', DATE '2025-11-13');

-- Subject scores of the students (every student of the grade, both classes).
CREATE TABLE exam_score (e_id INT, s_myid BIGINT, sj_id INT, cr_score DECIMAL(5,1), PRIMARY KEY (e_id, s_myid, sj_id));
INSERT INTO exam_score VALUES
  (1, 2001, 1, 95), (1, 2001, 2, 90), (1, 2001, 3, 85),
  (1, 2002, 1, 88), (1, 2002, 2, 80), (1, 2002, 3, 82),
  (1, 2003, 1, 78), (1, 2003, 2, 85), (1, 2003, 3, 77),
  (1, 2004, 1, 80), (1, 2004, 2, 70), (1, 2004, 3, 80),
  (2, 2001, 1, 80), (2, 2001, 2, 75), (2, 2001, 3, 90),
  (2, 2002, 1, 85), (2, 2002, 2, 88), (2, 2002, 3, 80),
  (2, 2003, 1, 82), (2, 2003, 2, 92), (2, 2003, 3, 81),
  (2, 2004, 1, 90), (2, 2004, 2, 95), (2, 2004, 3, 88);

-- Arrangement of the mid-term exam: the timetable (HHmm times), the rooms, the seats and the invigilators.
CREATE TABLE exam_course (e_id INT, sj_id INT, testdate DATE, starttime INT, endtime INT, PRIMARY KEY (e_id, sj_id));
INSERT INTO exam_course VALUES (2, 1, DATE '2025-11-12', 800, 1000), (2, 2, DATE '2025-11-12', 1430, 1630);

CREATE TABLE exam_room (er_id INT PRIMARY KEY, e_id INT, er_name VARCHAR(50), r_name VARCHAR(50));
INSERT INTO exam_room VALUES (1, 2, '第1考场', '教学楼101'), (2, 2, '第2考场', '教学楼102');

CREATE TABLE exam_seat (e_id INT, s_myid BIGINT, er_id INT, er_no VARCHAR(20), PRIMARY KEY (e_id, s_myid));
INSERT INTO exam_seat VALUES (2, 2001, 1, '01'), (2, 2002, 1, '02'), (2, 2003, 2, '01'), (2, 2004, 2, '02');

CREATE TABLE exam_invigilate (e_id INT, sj_id INT, er_id INT, t_myid BIGINT);
INSERT INTO exam_invigilate VALUES (2, 1, 1, 1001), (2, 2, 2, 1001);

-- A ten-subject exam of 张小明 (class score sheet: nine subject columns, then total and ranks); in no exam list
-- (no semester or grade, before the others). Its extra subjects belong to no school.
INSERT INTO subject VALUES (4, '物理', 0), (5, '化学', 0), (6, '生物', 0), (7, '政治', 0), (8, '历史', 0), (9, '地理', 0),
  (10, '信息', 0);
INSERT INTO exam VALUES (3, '十科联考', 101, 0, 0, DATE '2025-03-01', DATE '2025-03-02');
INSERT INTO exam_score VALUES (3, 2001, 1, 81), (3, 2001, 2, 82), (3, 2001, 3, 83), (3, 2001, 4, 84), (3, 2001, 5, 85),
  (3, 2001, 6, 86), (3, 2001, 7, 87), (3, 2001, 8, 88), (3, 2001, 9, 89), (3, 2001, 10, 90);
