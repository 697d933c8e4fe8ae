-- School server stand-in seed. Student growth records. Two-level comment types; a second-level type with gt_id 0 (701) is the semester
-- document entry of the teacher's type menu (getGrowTypes), not a comment type. Records: one per student and
-- comment, cs_id = the class in a semester (classtab), t_myid = the teacher who wrote it.
CREATE TABLE growth_type (gt_id INT PRIMARY KEY, gt_name VARCHAR(50));
INSERT INTO growth_type VALUES (1, '思想品德'), (2, '学业水平'), (3, '身心健康');
INSERT INTO growth_type VALUES (4, '艺术素养'); -- no second-level types yet

CREATE TABLE growth_type_two (gtt_id INT PRIMARY KEY, gt_id INT, gtt_name VARCHAR(50));
INSERT INTO growth_type_two VALUES
  (101, 1, '文明礼仪'), (102, 1, '诚实守信'),
  (201, 2, '课堂学习'), (202, 2, '作业完成'),
  (301, 3, '体育锻炼'),
  (701, 0, '学期档案');

CREATE TABLE stu_growth (sg_id INT AUTO_INCREMENT PRIMARY KEY, gtt_id INT, c_id BIGINT, t_myid BIGINT, s_myid BIGINT,
  cs_id INT, comment VARCHAR(4000), gdate TIMESTAMP);
INSERT INTO stu_growth (gtt_id, c_id, t_myid, s_myid, cs_id, comment, gdate) VALUES
  (101, 101, 1001, 2001, 1, '主动向老师问好，值日认真。', TIMESTAMP '2025-10-10 10:00:00'),
  (201, 101, 1001, 2002, 1, '课堂发言积极。<img src=''photo/face.png''>', TIMESTAMP '2025-10-20 15:30:00');
