-- School server stand-in seed. Teacher and student directory: departments, teacher status, two more teachers.
-- The class schedule (10_schedule.sql) uses the teach rows added here.

-- Departments (教研组) of a campus.
CREATE TABLE dir_dept (d_ID INT PRIMARY KEY, d_Name VARCHAR(50), c_id BIGINT);
INSERT INTO dir_dept VALUES (1, '语文组', 101), (2, '数学组', 101), (3, '外语组', 101);

-- Teacher status (人员状态) of a campus.
CREATE TABLE dir_status (ff_key INT PRIMARY KEY, ff_Name VARCHAR(50), c_id BIGINT);
INSERT INTO dir_status VALUES (1, '在职', 101), (2, '休假', 101);

-- A teacher's department and status.
CREATE TABLE dir_teacher (t_myid BIGINT PRIMARY KEY, d_ID INT, ff_key INT);

INSERT INTO teacher VALUES
  (1101, 1101, '李老师', '女', '13700000002', 'photo/face.png', 4301020001, 101, 1),
  (1102, 1102, '陈老师', '男', '13700000003', 'photo/face.png', 4301020001, 101, 3);
INSERT INTO dir_teacher VALUES (1001, 2, 1), (1101, 1, 1), (1102, 3, 2);

-- 李老师 teaches Chinese and 陈老师 English in 七年级1班 (cs_id 1).
INSERT INTO teach VALUES (1, 1101, 1), (1, 1102, 3);
