-- School server stand-in seed. Attendance: types per school, one record per student (cs_id = the class in a semester).
CREATE TABLE attendance_type (at_id INT PRIMARY KEY, sl_id BIGINT, at_name VARCHAR(20));
INSERT INTO attendance_type VALUES
  (1, 4301020001, '迟到'), (2, 4301020001, '早退'), (3, 4301020001, '旷课'), (4, 4301020001, '病假'), (5, 4301020001, '事假');

CREATE TABLE attendance_record (ar_id INT AUTO_INCREMENT PRIMARY KEY, t_myid BIGINT, c_id BIGINT, cs_id INT, s_myid BIGINT,
  at_id INT, at_name VARCHAR(20), remark VARCHAR(500), ar_date TIMESTAMP);
INSERT INTO attendance_record (t_myid, c_id, cs_id, s_myid, at_id, at_name, remark, ar_date) VALUES
  (1001, 101, 1, 2003, 4, '病假', '发烧，家长已请假。', TIMESTAMP '2025-10-13 08:00:00'),
  (1001, 101, 2, 2004, 2, '早退', '家中有事。', TIMESTAMP '2025-10-14 15:00:00');
