-- School server stand-in seed. Lost and found: items a teacher (t_myid) entered for a campus; lf_status 0 unclaimed, 1 claimed (lf_remark:
-- who claimed it).
CREATE TABLE lost_found (lf_id INT AUTO_INCREMENT PRIMARY KEY, c_id BIGINT, lf_info VARCHAR(1000), lf_remark VARCHAR(1000),
  lf_status INT, t_myid BIGINT, lf_time TIMESTAMP);
INSERT INTO lost_found (c_id, lf_info, lf_remark, lf_status, t_myid, lf_time) VALUES
  (101, '在图书馆拾到校卡一张', '已由七年级1班张小明领取', 1, 1001, TIMESTAMP '2025-09-10 12:00:00'),
  (101, '在操场拾到蓝色水杯一个', '', 0, 1001, TIMESTAMP '2025-09-15 16:20:00');
