-- School server stand-in seed. School notices of a campus. userTypes: who sees the notice ("1,2,4"); readerId: readers "userType,myId;".
CREATE TABLE notice_type (nt_id INT PRIMARY KEY, nt_name VARCHAR(50), c_id BIGINT);
INSERT INTO notice_type VALUES (1, '学校新闻', 101), (2, '教务公告', 101);

CREATE TABLE notice (nid INT AUTO_INCREMENT PRIMARY KEY, nt_id INT, c_id BIGINT, title VARCHAR(200), content VARCHAR(4000),
  publisher VARCHAR(50), department VARCHAR(50), publishDate TIMESTAMP, userTypes VARCHAR(20), readerId VARCHAR(4000) DEFAULT '');
INSERT INTO notice (nt_id, c_id, title, content, publisher, department, publishDate, userTypes, readerId) VALUES
  (1, 101, '我校在市科技创新大赛中获佳绩', '<p>我校学生在市青少年科技创新大赛中获一等奖两项。</p>', '王老师', '校办公室',
    TIMESTAMP '2025-10-28 09:00:00', '1,2,4', '2,2002;'),
  (2, 101, '关于期中考试的安排', '<p>期中考试11月10日开始，考场安排见各班公告栏。</p>', '王老师', '教务处',
    TIMESTAMP '2025-11-01 08:00:00', '1,2,4', ''),
  (2, 101, '教师业务学习安排', '<p>本周三下午全体教师在会议室进行业务学习。</p>', '王老师', '教务处',
    TIMESTAMP '2025-11-02 08:00:00', '1', ''),
  (1, 101, '校园开放日', '<p>11月15日为校园开放日，欢迎家长来校参观。</p>', '王老师', '校办公室',
    TIMESTAMP '2025-11-05 10:00:00', '1,2,4', '2,2001;');
