CREATE TABLE parallels(source_id INTEGER,target_id INTEGER);
INSERT INTO parallels VALUES(5,2),(5,13),(2,5),(3,12),(12,3),(18,1),(1,18),(20,12);
