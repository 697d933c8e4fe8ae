-- School server stand-in seed. Hub (start-up): the server-driven home's modules, QR web logins and push devices.

-- Modules of the home page by role (getMyModList.json). userType 1 teacher / 2 student / 4 parent.
-- androidActivityName: a keyword HomeListAdapter dispatches, or an activity class name.
CREATE TABLE app_module (m_id INT PRIMARY KEY, r_id INT, r_name VARCHAR(50), userType INT, appMname VARCHAR(50),
  appMpic VARCHAR(200), androidActivityName VARCHAR(200));
INSERT INTO app_module VALUES
  (1, 1, '教学', 1, '在线答疑', 'templet/question.png', 'QUESTION'),
  (2, 1, '教学', 1, '成绩查询', 'templet/score.png', 'SCORE_SEARCH'),
  (3, 1, '教学', 1, '成绩预警', 'templet/warn.png', 'SCORE_WARN'),
  (4, 1, '教学', 1, '课表', 'templet/schedule.png', 'SCHEDULE'),
  (5, 1, '教学', 1, '监考', 'templet/exam.png', 'EXAM_ARRANGE'),
  (6, 2, '管理', 1, '监考汇总', 'templet/exam.png', 'InvigilateSummary'),
  (7, 2, '管理', 1, '单元测试', 'templet/test.png', 'com.ts.phone.unittest.UnitTestActivity'),
  (8, 2, '管理', 1, '学生统计', 'templet/stat.png', 'com.ts.phone.staticstudent.StaticStudentActivity'),
  (9, 2, '管理', 1, '档案统计', 'templet/stat.png', 'SemesterDocStatics'),
  (10, 2, '管理', 1, '视频监控', 'templet/monitor.png', 'MONITOR'),
  (17, 1, '教学', 1, '成长记录', 'templet/grow.png', 'GROW_RECORD'),
  (18, 1, '教学', 1, '添加成长记录', 'templet/grow.png', 'ADD_STUGROWTH'),
  (11, 3, '学习', 2, '在线答疑', 'templet/question.png', 'QUESTION'),
  (12, 3, '学习', 2, '成绩查询', 'templet/score.png', 'com.ts.phone.activity.StuScoreList'),
  (13, 3, '学习', 2, '课表', 'templet/schedule.png', 'com.ts.phone.activity.ClassSchedule'),
  (14, 3, '学习', 2, '成长记录', 'templet/grow.png', 'com.ts.phone.activity.StuGrowDetail'),
  (15, 4, '家长', 4, '成绩查询', 'templet/score.png', 'com.ts.phone.activity.StuScoreList'),
  (16, 4, '家长', 4, '成长记录', 'templet/grow.png', 'com.ts.phone.activity.StuGrowDetail');

-- QR-code web logins: the web page shows a code for its token; scanning it in the app authorises the token.
CREATE TABLE qr_login (token VARCHAR(64) PRIMARY KEY, userID VARCHAR(50), sl_id BIGINT, status INT, login_time TIMESTAMP);

-- Push devices (updateUserDevice): the Baidu channel of each user.
CREATE TABLE user_device (myId BIGINT, userType INT, device VARCHAR(100), deviceType INT, PRIMARY KEY (myId, userType));
