-- School server stand-in seed. Unit tests: a teacher's test of a grade course (e_check = cr_id = the subject) in a semester, the classes
-- taking it (score_status 0 not entered / 1 being entered / 2 confirmed) and the students' scores.
CREATE TABLE unit_test (e_id INT AUTO_INCREMENT PRIMARY KEY, e_name VARCHAR(100), c_id BIGINT, ss_id INT, g_id INT,
  e_check INT, t_myid BIGINT, e_time TIMESTAMP);
CREATE TABLE unit_test_class (e_id INT, cl_id INT, score_status INT, PRIMARY KEY (e_id, cl_id));
CREATE TABLE unit_test_score (e_id INT, cl_id INT, s_myid BIGINT, score DOUBLE, classrank INT, PRIMARY KEY (e_id, s_myid));

INSERT INTO unit_test (e_name, c_id, ss_id, g_id, e_check, t_myid, e_time) VALUES
  ('第一单元 有理数', 101, 2, 1, 2, 1001, TIMESTAMP '2025-09-26 10:00:00');
INSERT INTO unit_test_class VALUES (1, 101, 2), (1, 102, 0);
INSERT INTO unit_test_score VALUES (1, 101, 2001, 92, 2), (1, 101, 2002, 96.5, 1), (1, 101, 2003, 85, 3);
