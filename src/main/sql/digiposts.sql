-- The DigiPosts database that the chat server writes to when started with "digiposts"
-- (SiteDatabase). Load it once into an empty database, for example:
--   mysql -u USER -p DATABASE < digiposts.sql

CREATE TABLE site (
	siteID int NOT NULL PRIMARY KEY,
	digiChatId int NOT NULL,
	digiChatHostName varchar(255) NOT NULL,
	digiChatHostPassword varchar(255),
	siteName varchar(255),
	siteDesc varchar(255)
);

CREATE TABLE profile (
	userId bigint NOT NULL PRIMARY KEY,
	siteID bigint NOT NULL,
	userStamp bigint,
	username varchar(255) NOT NULL,
	userPass varchar(255),
	realname varchar(255),
	age bigint,
	gender varchar(32),
	email varchar(255),
	url varchar(255),
	blockProfile int,
	comments text,
	imageURL varchar(255),
	signature text,
	userFlags bigint
);

CREATE TABLE icons (
	iconID bigint NOT NULL PRIMARY KEY,
	siteID bigint NOT NULL,
	iconName varchar(255),
	replaceText varchar(255),
	iconPath text
);

CREATE TABLE boardWatch (
	boardWatchID bigint NOT NULL PRIMARY KEY,
	siteID bigint NOT NULL,
	toReplace varchar(255),
	replaceText varchar(255)
);

-- The next id of each table above; ids start at 1, since a site that is not found reads as 0.
CREATE TABLE counters (
	tableName varchar(32) NOT NULL PRIMARY KEY,
	tableCount int NOT NULL
);

INSERT INTO counters (tableName, tableCount) VALUES ('site', 1);
INSERT INTO counters (tableName, tableCount) VALUES ('profile', 1);
INSERT INTO counters (tableName, tableCount) VALUES ('icons', 1);
INSERT INTO counters (tableName, tableCount) VALUES ('boardWatch', 1);
