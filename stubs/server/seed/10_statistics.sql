-- School server stand-in seed. Growth records entered today (the statistics' "today" / "this week"), on 赵小丽 (2004, class 102, cs_id 2) by
-- teacher 1001 (tables of 10_attendance.sql, 10_evaluate.sql, 10_growth.sql): 2 attendance records, a
-- classroom-performance record (csc_id 202 = 数学 of cs_id 2), a daily-performance record and a growth comment;
-- and one attendance record 40 days ago that only longer ranges count.
INSERT INTO attendance_record (t_myid, c_id, cs_id, s_myid, at_id, at_name, remark, ar_date) VALUES
  (1001, 101, 2, 2004, 1, '迟到', '迟到5分钟。', CURRENT_DATE),
  (1001, 101, 2, 2004, 5, '事假', '家长请假。', CURRENT_DATE),
  (1001, 101, 2, 2004, 3, '旷课', '未到校。', DATEADD('DAY', -40, CURRENT_DATE));
INSERT INTO class_performance (t_myid, c_id, csc_id, s_myids, cp_type, cp_detail, cp_time) VALUES
  (1001, 101, 202, '2004', 1, '小组合作认真。', CURRENT_DATE);
INSERT INTO common_activity (t_myid, c_id, cl_id, ss_id, s_myids, cai_id, ca_type, ca_content, ca_time) VALUES
  (1001, 101, 102, 2, '2004', 1, 0, '课间纪律好。', CURRENT_DATE);
INSERT INTO stu_growth (gtt_id, c_id, t_myid, s_myid, cs_id, comment, gdate) VALUES
  (102, 101, 1001, 2004, 2, '拾金不昧。', CURRENT_DATE);
