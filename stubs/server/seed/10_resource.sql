-- School server stand-in seed. Teaching resources: a teacher's resource for a class (cs_id of classtab) and subject; its pages are the
-- files <tr_path>0.png .. <tr_path><tr_pages - 1>.png under files/.
CREATE TABLE teaching_resource (tr_id INT AUTO_INCREMENT PRIMARY KEY, tr_name VARCHAR(100), tr_path VARCHAR(200),
  tr_pages INT, t_myid BIGINT, cs_id INT, sj_id INT, tr_time TIMESTAMP);
INSERT INTO teaching_resource (tr_name, tr_path, tr_pages, t_myid, cs_id, sj_id, tr_time) VALUES
  ('一元一次方程', 'tr/1/', 2, 1001, 1, 2, TIMESTAMP '2025-10-08 09:00:00'),
  ('有理数的加法', 'tr/2/', 1, 1001, 1, 2, TIMESTAMP '2025-09-20 10:30:00'),
  ('春（朱自清）', 'tr/3/', 1, 1001, 1, 1, TIMESTAMP '2025-09-15 08:00:00'),
  ('Unit 1 Greetings', 'tr/4/', 1, 1001, 2, 3, TIMESTAMP '2025-09-10 14:00:00');

-- Evaluations of resources (evaluateTr).
CREATE TABLE tr_evaluation (ev_id INT AUTO_INCREMENT PRIMARY KEY, tr_id INT, userType INT, myId BIGINT,
  content VARCHAR(1000), ev_time TIMESTAMP);

-- Micro-courses of a campus (c_id); mc_url / mc_img are relative to the files served under plat/.
CREATE TABLE micro_course (mc_id INT AUTO_INCREMENT PRIMARY KEY, mc_name VARCHAR(100), mc_url VARCHAR(200),
  mc_img VARCHAR(200), mc_key VARCHAR(100), t_myid BIGINT, c_id BIGINT, mc_time TIMESTAMP);
INSERT INTO micro_course (mc_name, mc_url, mc_img, mc_key, t_myid, c_id, mc_time) VALUES
  ('解一元一次方程', 'weike/1.html', 'weike/1.png', '方程 移项', 1001, 101, TIMESTAMP '2025-10-10 16:00:00'),
  ('数轴与相反数', 'weike/2.html', 'weike/2.png', '数轴', 1001, 101, TIMESTAMP '2025-09-25 16:00:00');
