-- School server stand-in seed. Homework (teacher side and student side): works, the classes they are published to, hand-ins.
-- w_type 0 课前预习 (preview) / 1 家庭作业 (homework); w_attach / ha_pic = ';'-separated paths under plat/.
CREATE TABLE work (w_id INT AUTO_INCREMENT PRIMARY KEY, w_type INT, w_name VARCHAR(100), w_key VARCHAR(200),
  w_content VARCHAR(4000), w_attach VARCHAR(2000), g_id INT, sj_id INT, t_myid BIGINT, sl_id BIGINT, w_time TIMESTAMP);
-- A work is published (isFlag 2) to the classes listed here, each with its hand-in end time.
CREATE TABLE work_class (w_id INT, cl_id INT, endTime TIMESTAMP, PRIMARY KEY (w_id, cl_id));
-- Hand-ins: ha_status 1 handed in (by upload or marked by the teacher), 0 marked as not handed in.
CREATE TABLE work_hand (ha_id INT AUTO_INCREMENT PRIMARY KEY, w_id INT, s_myid BIGINT, ha_pic VARCHAR(2000),
  ha_time TIMESTAMP, ha_status INT, UNIQUE (w_id, s_myid));

INSERT INTO work (w_type, w_name, w_key, w_content, w_attach, g_id, sj_id, t_myid, sl_id, w_time) VALUES
  (1, '有理数加减法练习', '有理数', '<p>课本第20页习题1-4</p>', 'photo/face.png', 1, 2, 1001, 4301020001, TIMESTAMP '2025-09-20 08:00:00'),
  (1, '正数和负数', '负数', '<p>课本第5页练习</p>', '', 1, 2, 1001, 4301020001, TIMESTAMP '2025-09-05 08:00:00');
INSERT INTO work_class VALUES
  (1, 101, DATEADD('DAY', 30, CURRENT_TIMESTAMP)),
  (2, 101, TIMESTAMP '2025-09-08 18:00:00');
