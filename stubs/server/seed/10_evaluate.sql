-- School server stand-in seed. Evaluating students. A class's courses (csc_id) are the rows of teach (00_core.sql): csc_id = cs_id * 100 + sj_id,
-- course name = subject name. Class performance: cp_type 0 满意 / 1 鼓励 / 2 仍需努力 / 3 不专心, s_myids comma-separated.
-- Daily performance: indicators per campus and semester (ca_index); ca_type 0 加分 / 1 减分.
CREATE TABLE class_performance (cp_id INT AUTO_INCREMENT PRIMARY KEY, t_myid BIGINT, c_id BIGINT, csc_id INT,
  s_myids VARCHAR(1000), cp_type INT, cp_detail VARCHAR(1000), cp_time TIMESTAMP);
INSERT INTO class_performance (t_myid, c_id, csc_id, s_myids, cp_type, cp_detail, cp_time) VALUES
  (1001, 101, 102, '2003', 0, '解题思路清晰。', TIMESTAMP '2025-10-15 09:50:00');

CREATE TABLE ca_index (cai_id INT PRIMARY KEY, c_id BIGINT, ss_id INT, cai_name VARCHAR(50));
INSERT INTO ca_index VALUES (1, 101, 2, '纪律'), (2, 101, 2, '卫生'), (3, 101, 2, '劳动'), (4, 101, 1, '纪律');

CREATE TABLE common_activity (ca_id INT AUTO_INCREMENT PRIMARY KEY, t_myid BIGINT, c_id BIGINT, cl_id INT, ss_id INT,
  s_myids VARCHAR(1000), cai_id INT, ca_type INT, ca_content VARCHAR(1000), ca_time TIMESTAMP);
INSERT INTO common_activity (t_myid, c_id, cl_id, ss_id, s_myids, cai_id, ca_type, ca_content, ca_time) VALUES
  (1001, 101, 101, 2, '2001,2003', 2, 0, '主动打扫教室。', TIMESTAMP '2025-10-16 16:00:00');
