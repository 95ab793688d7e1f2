-- The notes database, version 1
CREATE TABLE dbconf (id INTEGER PRIMARY KEY, dkey TEXT, dvalue TEXT);
CREATE TABLE note (id INTEGER PRIMARY KEY, title TEXT, created TEXT, attachment TEXT);
INSERT INTO dbconf (dkey, dvalue) VALUES ('version', '1');
