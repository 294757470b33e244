-- Datenbank der Hausautomation: mariadb -u root < src/main/sql/homeautomation.sql
create database if not exists homeautomation;
use homeautomation;

create table if not exists devices (
	devid int auto_increment primary key,
	devno varchar(64) not null unique
);
create table if not exists modules (
	modid int auto_increment primary key,
	moddevid int not null,
	moddesc varchar(64) not null,
	unique (moddevid, moddesc)
);
create table if not exists sensortypes (
	styid int auto_increment primary key,
	stysdesc varchar(16) not null unique
);
create table if not exists sensors (
	senid int auto_increment primary key,
	senmodid int not null,
	senstyid int not null,
	sendesc varchar(64) not null,
	unique (senmodid, sendesc)
);
-- ein aktueller Messwert je Sensor
create table if not exists readings (
	reasenid int primary key,
	reareading decimal(12,2)
);

-- Legt Geraet, Modul, Sensortyp und Sensor an, falls sie fehlen, und speichert den Wert.
-- Ein gespeicherter 'do'-Wert (Sollwert des Ausgangs) bleibt, jeder andere wird ersetzt.
delimiter //
create or replace function putValues(p_device varchar(64), p_module varchar(64), p_type varchar(16),
		p_sensor varchar(64), p_value varchar(64)) returns int
modifies sql data
begin
	declare v_devid, v_modid, v_styid, v_senid int;
	insert ignore into devices (devno) values (p_device);
	select devid into v_devid from devices where devno = p_device;
	insert ignore into modules (moddevid, moddesc) values (v_devid, p_module);
	select modid into v_modid from modules where moddevid = v_devid and moddesc = p_module;
	insert ignore into sensortypes (stysdesc) values (p_type);
	select styid into v_styid from sensortypes where stysdesc = p_type;
	insert ignore into sensors (senmodid, senstyid, sendesc) values (v_modid, v_styid, p_sensor);
	select senid into v_senid from sensors where senmodid = v_modid and sendesc = p_sensor;
	insert into readings (reasenid, reareading) values (v_senid, p_value)
		on duplicate key update reareading = if(p_type = 'do', reareading, p_value);
	return v_senid;
end//
delimiter ;
