-- School server stand-in seed. Online Q&A: question types (school types), Q&A subjects, duty teachers, questions, answers, ratings.
CREATE TABLE qa_type (st_id INT PRIMARY KEY, st_name VARCHAR(50));
INSERT INTO qa_type VALUES (1, '小学'), (2, '初中'), (3, '高中');

CREATE TABLE qa_subject (subjectid INT PRIMARY KEY, subjname VARCHAR(50), st_id INT);
INSERT INTO qa_subject VALUES (11, '小学数学', 1), (21, '初中语文', 2), (22, '初中数学', 2), (23, '初中英语', 2), (32, '高中数学', 3);

-- Teachers on duty for a Q&A subject: their duty list holds that subject's questions of their school.
CREATE TABLE qa_duty (t_myid BIGINT, subjectid INT);
INSERT INTO qa_duty VALUES (1001, 22);

-- Questions: asker myId / myType (1 teacher, 2 student, 4 parent), qpic = ';'-separated paths under plat/.
CREATE TABLE question (qid INT AUTO_INCREMENT PRIMARY KEY, qtitle VARCHAR(100), qcontent VARCHAR(4000),
  qtime TIMESTAMP, qpic VARCHAR(2000), st_id INT, subjectid INT, sl_id BIGINT, myId BIGINT, myType INT);
INSERT INTO question (qtitle, qcontent, qtime, qpic, st_id, subjectid, sl_id, myId, myType) VALUES
  ('一元一次方程怎么移项？', '<p>3x+5=11 怎么解？</p>', TIMESTAMP '2025-10-09 19:30:00', '', 2, 22, 4301020001, 2002, 2);

CREATE TABLE answer (aID INT AUTO_INCREMENT PRIMARY KEY, qid INT, myId BIGINT, myType INT, aContent VARCHAR(4000),
  aTime TIMESTAMP, aPic VARCHAR(2000));

-- Ratings of answers: eval 1 十分满意, 2 非常满意, 4 一般.
CREATE TABLE qa_evaluation (aID INT, myId BIGINT, myType INT, eval INT, PRIMARY KEY (aID, myId, myType));

-- Answers to question 1: the teacher on duty with a picture, then a parent (the stand-in names and pictures only
-- teachers and students, so it comes without name or photo).
INSERT INTO answer (qid, myId, myType, aContent, aTime, aPic) VALUES
  (1, 1001, 1, '<p>把 5 移到等号右边变成 -5：3x=6，x=2</p>', TIMESTAMP '2025-10-09 20:00:00', 'photo/face.png'),
  (1, 3002, 4, '<p>移项要变号</p>', TIMESTAMP '2025-10-09 21:00:00', '');

-- A question of another school type (高中), asked by 王小刚.
INSERT INTO question (qtitle, qcontent, qtime, qpic, st_id, subjectid, sl_id, myId, myType) VALUES
  ('抛物线的焦点怎么求？', '<p>y=x² 的焦点在哪里？</p>', TIMESTAMP '2025-10-08 20:00:00', '', 3, 32, 4301020001, 2003, 2);
