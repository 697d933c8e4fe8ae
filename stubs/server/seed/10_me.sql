-- School server stand-in seed. My profile, settings and feedback.
-- A second campus of the school, and the campuses each teacher works at (getMyCampusList).
INSERT INTO campus VALUES (102, '东校区', 4301020001);
CREATE TABLE teacher_campus (t_myid BIGINT, c_id BIGINT);
INSERT INTO teacher_campus VALUES (1001, 101), (1001, 102);

-- Electronic signatures (Base64 of the uploaded picture), one per user.
CREATE TABLE signature (userType INT, myid BIGINT, signature VARCHAR(1000000), PRIMARY KEY (userType, myid));

-- Phone app versions: the newest is offered by getPhoneVersion (the app is versionCode 1); files/apk/ holds the APK.
CREATE TABLE phone_version (version_code INT PRIMARY KEY, url VARCHAR(200));
INSERT INTO phone_version VALUES (2, '${BASE}plat/apk/ts_phone.apk');

-- Feedback questions of users (user_type / user_myid as in the forum) and the answers; user_type 0 = service staff.
CREATE TABLE ts_question (tsqid INT AUTO_INCREMENT PRIMARY KEY, sl_id BIGINT, user_myid BIGINT, user_type INT,
  title VARCHAR(200), qcontent VARCHAR(4000), qtime TIMESTAMP);
INSERT INTO ts_question (sl_id, user_myid, user_type, title, qcontent, qtime) VALUES
  (4301020001, 1001, 1, '成绩查询很慢', '<p>打开成绩查询要等很久。</p>', TIMESTAMP '2025-09-18 09:30:00');
CREATE TABLE ts_answer (id INT AUTO_INCREMENT PRIMARY KEY, tsqid INT, user_myid BIGINT, user_type INT,
  acontent VARCHAR(4000), atime TIMESTAMP);
INSERT INTO ts_answer (tsqid, user_myid, user_type, acontent, atime) VALUES
  (1, 0, 0, '<p>已优化，请更新后再试。</p>', TIMESTAMP '2025-09-18 14:00:00');

-- 陈老师 has an account; the campuses listed for him are not the campus he logs in to (本部).
INSERT INTO campus VALUES (103, '西校区', 4301020001);
INSERT INTO teacher_campus VALUES (1102, 102), (1102, 103);
INSERT INTO account VALUES ('1102', 4301020001, 't1102', 'e10adc3949ba59abbe56e057f20f883e', 1, 1102, '任课教师', 0);
