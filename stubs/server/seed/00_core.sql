-- School server stand-in: core seed data (plain SQL for H2, loaded first; the features' files 10_<feature>.sql follow).
-- Column names are the field names the app reads, so most answers are plain SELECTs.
-- ${BASE} is replaced by the server's base URL ("http://127.0.0.1:<port>/").
-- All passwords are MD5("123456") = e10adc3949ba59abbe56e057f20f883e (lowercase hex).

-- Platform directory. Ids nest as the app expects (SelectSchoolActivity):
-- school sl_id / 1e8 = province p_id, / 1e6 = city c_id, / 1e4 = county ct_id.
CREATE TABLE province (p_id INT PRIMARY KEY, p_name VARCHAR(50));
INSERT INTO province VALUES (43, '湖南省'), (44, '广东省');
INSERT INTO province VALUES (45, '广西壮族自治区'); -- no cities yet

CREATE TABLE city (c_id INT PRIMARY KEY, c_name VARCHAR(50), p_id INT);
INSERT INTO city VALUES (4301, '长沙市', 43), (4401, '广州市', 44);

CREATE TABLE county (ct_id INT PRIMARY KEY, ct_name VARCHAR(50), c_id INT);
INSERT INTO county VALUES (430102, '芙蓉区', 4301), (440103, '荔湾区', 4401);

-- Schools. schoolType: 1 primary, 2 junior middle, 3 senior middle. tloginlen / sloginlen: length of teacher /
-- student numbers (the app zero-pads ids to them). server_url / web_name / service_name: where the school's own
-- service is (ConstantData.changeServerUrl): this server. The second school has no users.
CREATE TABLE school (sl_id BIGINT PRIMARY KEY, sl_name VARCHAR(100), ct_id INT, schoolType INT,
  tloginlen VARCHAR(4), sloginlen VARCHAR(4), server_url VARCHAR(200), web_name VARCHAR(50), service_name VARCHAR(50));
INSERT INTO school VALUES
  (4301020001, '长沙市芙蓉实验中学', 430102, 2, '4', '8', '${BASE}', 'school', 'SchoolService'),
  (4401030001, '广州市荔湾实验学校', 440103, 2, '4', '8', '${BASE}', 'school', 'SchoolService');

-- Campuses (campusID in the app; c_id in the HTTP endpoints).
CREATE TABLE campus (c_id BIGINT PRIMARY KEY, c_name VARCHAR(50), sl_id BIGINT);
INSERT INTO campus VALUES (101, '本部', 4301020001);

-- Semesters (ssid in the app). ss_current = 1 marks the current one (answered by login).
CREATE TABLE semester (ss_id INT PRIMARY KEY, ss_name VARCHAR(50), sl_id BIGINT, ss_start DATE, ss_end DATE, ss_current INT);
INSERT INTO semester VALUES
  (1, '2024-2025学年第二学期', 4301020001, DATE '2025-02-17', DATE '2025-07-05', 0),
  (2, '2025-2026学年第一学期', 4301020001, DATE '2025-09-01', DATE '2026-01-20', 1);

-- Grades and subjects of a school.
CREATE TABLE grade (g_id INT PRIMARY KEY, g_name VARCHAR(50), sl_id BIGINT);
INSERT INTO grade VALUES (1, '七年级', 4301020001);

CREATE TABLE subject (sj_id INT PRIMARY KEY, sj_name VARCHAR(50), sl_id BIGINT);
INSERT INTO subject VALUES (1, '语文', 4301020001), (2, '数学', 4301020001), (3, '英语', 4301020001);

-- Classes of a semester: cs_id = the class in that semester, cl_id = the class, t_myid = head teacher.
CREATE TABLE classtab (cs_id INT PRIMARY KEY, cl_id INT, cl_name VARCHAR(50), g_id INT, ss_id INT, c_id BIGINT, t_myid BIGINT);
INSERT INTO classtab VALUES
  (1, 101, '1班', 1, 2, 101, 1001),
  (2, 102, '2班', 1, 2, 101, NULL);

-- Teachers. t_no = teacher number (the login account, tloginlen digits).
CREATE TABLE teacher (t_myid BIGINT PRIMARY KEY, t_no BIGINT, t_name VARCHAR(50), t_sex VARCHAR(4), t_tel VARCHAR(20),
  t_photo VARCHAR(200), sl_id BIGINT, c_id BIGINT, sj_id INT);
INSERT INTO teacher VALUES (1001, 1001, '王老师', '女', '13700000001', 'photo/face.png', 4301020001, 101, 2);

-- Who teaches what in which class (cs_id of classtab).
CREATE TABLE teach (cs_id INT, t_myid BIGINT, sj_id INT);
INSERT INTO teach VALUES (1, 1001, 2), (2, 1001, 2);

-- Students. s_id = student number (the login account, sloginlen digits); cl_id = current class.
CREATE TABLE student (s_myid BIGINT PRIMARY KEY, s_id BIGINT, s_name VARCHAR(50), s_sex VARCHAR(4), s_tel VARCHAR(20),
  s_photo VARCHAR(200), cl_id INT, sl_id BIGINT, c_id BIGINT);
INSERT INTO student VALUES
  (2001, 20250101, '张小明', '男', '13800000001', 'photo/face.png', 101, 4301020001, 101),
  (2002, 20250102, '李小红', '女', '13800000002', 'photo/face.png', 101, 4301020001, 101),
  (2003, 20250103, '王小刚', '男', '13800000003', 'photo/face.png', 101, 4301020001, 101),
  (2004, 20250201, '赵小丽', '女', '13800000004', 'photo/face.png', 102, 4301020001, 101);

-- Parents (family) and their children. Only the first has an account.
CREATE TABLE family (f_myid BIGINT PRIMARY KEY, f_name VARCHAR(50), f_tel VARCHAR(20), f_photo VARCHAR(200), sl_id BIGINT);
INSERT INTO family VALUES
  (3001, '张大明', '13900000001', 'photo/face.png', 4301020001),
  (3002, '李大红', '13900000002', '', 4301020001),
  (3003, '王大刚', '13900000003', '', 4301020001),
  (3004, '赵大丽', '13900000004', '', 4301020001);
CREATE TABLE family_student (f_myid BIGINT, s_myid BIGINT, relation VARCHAR(20));
INSERT INTO family_student VALUES (3001, 2001, '父亲'), (3002, 2002, '母亲'), (3003, 2003, '父亲'), (3004, 2004, '母亲');

-- Accounts. userID = school account (teacher t_no, student s_id, parent phone), login_id = global id for
-- loginById, pwd = MD5 hex, userType 1 teacher / 2 student / 4 parent, myid = t_myid / s_myid / f_myid.
-- userRole: a parent's is "<child's name>的家长".
CREATE TABLE account (userID VARCHAR(50), sl_id BIGINT, login_id VARCHAR(50) UNIQUE, pwd VARCHAR(32), userType INT,
  myid BIGINT, userRole VARCHAR(50), isOnduty INT, PRIMARY KEY (sl_id, userID));
INSERT INTO account VALUES
  ('1001',        4301020001, 't1001',     'e10adc3949ba59abbe56e057f20f883e', 1, 1001, '班主任', 1),
  ('20250101',    4301020001, 's20250101', 'e10adc3949ba59abbe56e057f20f883e', 2, 2001, '学生', 0),
  ('20250102',    4301020001, 's20250102', 'e10adc3949ba59abbe56e057f20f883e', 2, 2002, '学生', 0),
  ('20250103',    4301020001, 's20250103', 'e10adc3949ba59abbe56e057f20f883e', 2, 2003, '学生', 0),
  ('20250201',    4301020001, 's20250201', 'e10adc3949ba59abbe56e057f20f883e', 2, 2004, '学生', 0),
  ('13900000001', 4301020001, 'p13900000001', 'e10adc3949ba59abbe56e057f20f883e', 4, 3001, '张小明的家长', 0);
