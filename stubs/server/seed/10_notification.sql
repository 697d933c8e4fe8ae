-- School server stand-in seed. Notifications: sent by a teacher to users; one notification_receiver row per receiver
-- (userType 1 teacher / 2 student / 4 parent, myid = t_myid / s_myid / the child's s_myid for a parent),
-- n_receiveStatus 0 unread / 1 read.
CREATE TABLE notification (n_id INT AUTO_INCREMENT PRIMARY KEY, t_myid BIGINT, title VARCHAR(200), content VARCHAR(4000),
  d_name VARCHAR(50), sendDate TIMESTAMP);
CREATE TABLE notification_receiver (n_id INT, userType INT, myid BIGINT, n_receiveStatus INT DEFAULT 0);

-- Names of message senders and receivers by (userType, myid), also used by mail.
CREATE VIEW msg_user AS
  SELECT 1 AS type, t_myid AS myId, t_no AS userId, t_name AS name, sl_id FROM teacher
  UNION ALL SELECT 2, s_myid, s_id, s_name, sl_id FROM student
  UNION ALL SELECT 4, fs.s_myid, CAST(a.userID AS BIGINT), f.f_name, f.sl_id FROM family f
    JOIN family_student fs ON fs.f_myid = f.f_myid JOIN account a ON a.userType = 4 AND a.myid = f.f_myid;

INSERT INTO notification (t_myid, title, content, d_name, sendDate) VALUES
  (1001, '期中考试安排', '<p>期中考试定于11月10日至11日举行，请同学们认真复习。</p>', '教务处', TIMESTAMP '2025-11-01 08:30:00'),
  (1001, '家长会通知', '<p>本周五下午3点在七年级1班教室召开家长会。</p>', '七年级组', TIMESTAMP '2025-11-03 10:00:00'),
  (1001, '秋季运动会报名', '<p>请有意参加运动会的同学于本周内报名。</p>', '体育组', TIMESTAMP '2025-10-20 09:00:00');
INSERT INTO notification_receiver VALUES
  (1, 2, 2001, 0), (1, 2, 2002, 1), (1, 2, 2003, 0),
  (2, 2, 2001, 1), (2, 2, 2002, 0), (2, 2, 2003, 0), (2, 4, 2001, 0),
  (3, 2, 2004, 0);
