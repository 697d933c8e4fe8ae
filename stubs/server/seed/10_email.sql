-- School server stand-in seed. Mail: one email row per mail, one email_receiver row per receiver (em_ReceiveStatus 0 unread / 1 read).
-- Users are (type, myId) as in the view msg_user (seed/10_notification.sql).
CREATE TABLE email (em_ID INT AUTO_INCREMENT PRIMARY KEY, sender_type INT, sender_myid BIGINT, em_Topic VARCHAR(200),
  em_Content VARCHAR(4000), em_SendTime TIMESTAMP);
CREATE TABLE email_receiver (em_ID INT, receiver_type INT, receiver_myid BIGINT, em_ReceiveStatus INT DEFAULT 0,
  em_ReceiveTime TIMESTAMP);

INSERT INTO email (sender_type, sender_myid, em_Topic, em_Content, em_SendTime) VALUES
  (1, 1001, '数学作业订正', '请把第三单元作业订正后交给课代表。', TIMESTAMP '2025-11-02 16:20:00'),
  (2, 2001, '请假条', '王老师，我明天上午去医院复查，请假半天。', TIMESTAMP '2025-11-04 07:45:00');
INSERT INTO email_receiver VALUES
  (1, 2, 2001, 1, TIMESTAMP '2025-11-02 19:00:00'),
  (2, 1, 1001, 0, NULL);
