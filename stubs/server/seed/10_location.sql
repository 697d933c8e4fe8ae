-- School server stand-in seed. Location footprints: positions uploaded by the app's LocationService (addUserLocation).
CREATE TABLE user_location (id INT AUTO_INCREMENT PRIMARY KEY, myId BIGINT, userType INT, addStr VARCHAR(200),
  locationTime TIMESTAMP);
INSERT INTO user_location (myId, userType, addStr, locationTime) VALUES
  (2001, 2, '湖南省长沙市芙蓉区五一大道', TIMESTAMP '2025-10-09 07:40:00'),
  (2001, 2, '湖南省长沙市芙蓉区解放西路', TIMESTAMP '2025-10-09 17:20:00');
