CREATE SPACE IF NOT EXISTS demo (partition_num=1, replica_factor=1, vid_type=FIXED_STRING(64));
USE demo;
CREATE TAG IF NOT EXISTS Person (username FIXED_STRING(100) NOT NULL DEFAULT '', name STRING NOT NULL DEFAULT '', age INT NOT NULL DEFAULT 27 COMMENT 'Đây là tuổi của tôi', isActive BOOL NOT NULL DEFAULT false, address FIXED_STRING(200) NOT NULL DEFAULT 'Ha Noi', birthDate DATE NOT NULL DEFAULT date(), lastLogin DATETIME DEFAULT datetime(), durationData DURATION, salary INT64, timestampLong TIMESTAMP NOT NULL DEFAULT timestamp(), geographyText GEOGRAPHY);
CREATE TAG IF NOT EXISTS Company (name STRING NOT NULL DEFAULT '');
CREATE EDGE IF NOT EXISTS WorksAt (role STRING, startDatetime DATETIME, global STRING);
