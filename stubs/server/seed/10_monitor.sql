-- School server stand-in seed. Video monitoring: the cameras around a campus. video_url carries the device's ip, username, password,
-- port and channel in this order (MonitorFragment parses them by position).
CREATE TABLE video_monitor (vm_id INT PRIMARY KEY, vm_name VARCHAR(50), video_url VARCHAR(300), c_id BIGINT);
INSERT INTO video_monitor VALUES
  (1, '学校正门', 'rtsp://cam-gate.campus.lan:554/live?ip=cam-gate.campus.lan&username=admin&password=gate123&port=8000&channel=1', 101),
  (2, '东侧围墙', 'rtsp://cam-east.campus.lan:554/live?ip=cam-east.campus.lan&username=admin&password=east123&port=8000&channel=2', 101),
  (3, '操场', 'rtsp://cam-field.campus.lan:554/live?ip=cam-field.campus.lan&username=viewer&password=field123&port=8001&channel=1', 101);
-- A camera whose link carries only its address, no device fields.
INSERT INTO video_monitor VALUES (4, '图书馆', 'rtsp://cam-library.campus.lan:554/live', 101);
