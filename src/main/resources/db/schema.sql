-- Schema of the main database and the audit database (MySQL dialect; MariaDB works).
-- Load with: mariadb -h 127.0.0.1 -u root < src/main/resources/db/schema.sql

CREATE DATABASE IF NOT EXISTS smattd;
USE smattd;

CREATE TABLE IF NOT EXISTS mc_mesin (
    id_mesin INT AUTO_INCREMENT PRIMARY KEY,
    nama_mesin VARCHAR(100),
    sn_mesin VARCHAR(50),
    ip_mesin VARCHAR(100),
    port_mesin INT,
    tipe VARCHAR(50),
    created_at DATETIME,
    creator VARCHAR(50),
    updated_at DATETIME,
    update_pic VARCHAR(50),
    deleted_at DATETIME NULL,
    delete_pic VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS mc_pegawai (
    id_pegawai INT AUTO_INCREMENT PRIMARY KEY,
    nik VARCHAR(50) NOT NULL UNIQUE,
    nama_pegawai VARCHAR(100),
    pwd_pegawai VARCHAR(100),
    rfid_pegawai VARCHAR(50),
    privilege_pegawai INT NULL,
    is_saved BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS mc_temp_pegawai (
    nik VARCHAR(50) NOT NULL,
    temp_index INT NOT NULL,
    temp_data MEDIUMTEXT,
    UNIQUE KEY uq_temp (nik, temp_index)
);

CREATE TABLE IF NOT EXISTS mc_att_log (
    sn_mesin BIGINT,
    scan_date DATE,
    scan_time TIME,
    nik VARCHAR(50),
    verifymode INT,
    inoutmode INT,
    work_code INT,
    UNIQUE KEY uq_att (sn_mesin, scan_date, scan_time, nik)
);

-- Published versions for the startup update check (UpdateManager.checkForUpdates)
CREATE TABLE IF NOT EXISTS app_version (
    id INT AUTO_INCREMENT PRIMARY KEY,
    app_name VARCHAR(50) NOT NULL,
    version VARCHAR(20) NOT NULL,
    download_url VARCHAR(500) NOT NULL,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE DATABASE IF NOT EXISTS smattd_audit;
USE smattd_audit;

CREATE TABLE IF NOT EXISTS tlogs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    nik VARCHAR(50) NULL,
    activity VARCHAR(255),
    ipaddress VARCHAR(64),
    properties TEXT,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
