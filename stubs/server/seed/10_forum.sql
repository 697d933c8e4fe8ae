-- School server stand-in seed. Campus forum: forums of a campus and semester, essays (user_type / user_myid = the writer: 1 teacher,
-- 2 student, 4 parent acting for the child user_myid) and comments on them.
CREATE TABLE forum (id INT AUTO_INCREMENT PRIMARY KEY, c_id BIGINT, ss_id INT, topic VARCHAR(100),
  introduce VARCHAR(500), t_myid BIGINT, creTime TIMESTAMP);
INSERT INTO forum (c_id, ss_id, topic, introduce, t_myid, creTime) VALUES
  (101, 2, '校园通讯社', '七年级学生习作园地', 1001, TIMESTAMP '2025-09-05 08:00:00');

CREATE TABLE essays (id INT AUTO_INCREMENT PRIMARY KEY, forum_id INT, title VARCHAR(200), content VARCHAR(20000),
  user_type INT, user_myid BIGINT, pubTime TIMESTAMP, hits INT DEFAULT 0);
INSERT INTO essays (forum_id, title, content, user_type, user_myid, pubTime, hits) VALUES
  (1, '秋天的校园', '<p>校园里的桂花开了，香气飘满了操场。</p>', 2, 2001, TIMESTAMP '2025-09-20 10:00:00', 5),
  (1, '我的数学老师', '<p>王老师讲课总是很耐心。</p>', 2, 2002, TIMESTAMP '2025-09-22 15:30:00', 2);

CREATE TABLE essays_eval (id INT AUTO_INCREMENT PRIMARY KEY, essays_id INT, user_myid BIGINT, user_type INT,
  content VARCHAR(4000), ip VARCHAR(50), ansTime TIMESTAMP);
INSERT INTO essays_eval (essays_id, user_myid, user_type, content, ip, ansTime) VALUES
  (1, 1001, 1, '写得很生动！', '', TIMESTAMP '2025-09-21 09:00:00');
