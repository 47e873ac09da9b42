CREATE TABLE books(id INTEGER PRIMARY KEY,book_key TEXT,name TEXT,abbreviation TEXT);
INSERT INTO books VALUES(1,'GEN','1. Mose','1Mo'),(19,'PSA','Psalmen','Ps'),(23,'ISA','Jesaja','Jes'),(40,'MAT','Matthäus','Mt'),(43,'JHN','Johannes','Joh'),(45,'ROM','Römer','Röm');
CREATE TABLE translations(id INTEGER PRIMARY KEY,key TEXT,name TEXT,abbreviation TEXT,sort_order INTEGER);
INSERT INTO translations VALUES(1,'lut1912','Luther 1912','LUT',1),(2,'lut1545','Luther 1545','L45',2),(3,'elb1905','Elberfelder 1905','ELB',3);
CREATE TABLE canonical_passages(id INTEGER PRIMARY KEY,book_id INTEGER,book_key TEXT,chapter INTEGER,verse INTEGER,sort_order INTEGER);
INSERT INTO canonical_passages(id,book_id,chapter,verse) VALUES(14,1,1,1),(15,1,1,2),(16,1,12,2),(3,19,23,1),(4,19,23,2),(17,19,103,8),(18,19,119,105),(22,23,9,1),(21,23,40,1),(19,23,40,31),(20,23,43,25),(8,40,5,9),(12,40,11,28),(10,40,14,25),(9,40,18,21),(5,43,3,16),(6,43,3,17),(7,43,3,18),(1,43,8,12),(11,45,3,24),(2,45,5,8),(13,45,12,10);
UPDATE canonical_passages SET book_key=(SELECT book_key FROM books WHERE id=book_id),sort_order=book_id*1000000+chapter*1000+verse;
CREATE TABLE verses(id INTEGER PRIMARY KEY,translation_id INTEGER,book_id INTEGER,chapter INTEGER,verse INTEGER,text TEXT);
INSERT INTO verses VALUES
(1,1,1,1,1,'Im Anfang rief Gott das Licht hervor, und Himmel und Erde hörten seine Stimme.'),
(2,1,1,1,2,'Still lag das Wasser in der Tiefe, und der Atem Gottes zog darüber hin.'),
(3,1,1,12,2,'Ich will dich segnen und deine Kinder mehren wie die Sterne am Himmel.'),
(4,1,19,23,1,'Ein treuer Hirte ist der Herr; er führt die Schafe zur grünen Weide.'),
(5,1,19,23,2,'Er gibt ihnen frisches Wasser und schenkt ihnen Ruhe am Abend.'),
(6,1,19,103,8,'Der Herr hat ein barmherziges Herz; er ist geduldig mit den Menschen und voller Güte.'),
(7,1,19,119,105,'Deine Weisung gibt Licht für den Weg, den ich gehe, und sie bringt mich zum Frieden.'),
(8,1,23,9,1,'Über dem dunklen Land geht ein Licht auf, und die Menschen sehen es leuchten.'),
(9,1,23,40,1,' '),
(10,1,23,40,31,'Wer dem Herrn vertraut, wird stark wie ein Baum am Wasser und wird nicht müde.'),
(11,1,23,43,25,'So spricht der Herr: Ich will eure Schuld vergeben und sie nicht mehr ansehen.'),
(12,1,40,5,9,'Wer Frieden unter den Menschen sucht, den nennt Gott sein Kind.'),
(13,1,40,11,28,'Jesus rief die Müden zu sich und gab ihnen Ruhe und Frieden.'),
(14,1,40,14,25,'Und es war spät am Abend, und er sprach zu ihnen: Habt keine Angst!'),
(15,1,40,18,21,'Da fragte einer die Jünger Jesu: Wie oft soll man vergeben? Und sie sagten: Ohne Ende.'),
(16,1,43,3,16,'Gott hat die Menschen geliebt und ihnen seinen Sohn geschenkt, damit sie im Glauben das Leben finden.'),
(17,1,43,3,17,'Der Sohn ist gekommen, um zu heilen und zu retten, nicht um zu verurteilen.'),
(18,1,43,3,18,'Wer ihm vertraut, bleibt nicht allein; wer ihn ablehnt, geht im Dunkel.'),
(19,1,43,8,12,'Jesus redete zu den Leuten: Wer mir folgt, findet Licht für seinen Weg.'),
(20,1,45,3,24,'Die Gnade des Herrn schenkt uns ein neues Leben, ohne dass wir es verdienen.'),
(21,1,45,5,8,'Die Liebe Gottes ist größer als unsere Schuld; sie trägt uns auch an schweren Tagen.'),
(22,1,45,12,10,'Habt einander lieb und ehrt einander mit freundlichem Herzen.'),
(101,2,1,1,1,'Im anfang rieff Gott das Liecht erfür, vnd Himel vnd Erden höreten seine stim.'),
(102,2,19,23,1,'Ein trewer Hirte ist der HERR, er füret die Schafe auff grüne Weide.'),
(103,2,19,103,8,'Der HERR hat ein barmhertzig Hertz, er ist gedültig mit den Menschen.'),
(104,2,19,119,105,'Deine Weisung gibt Liecht auff den Weg, den ich gehe.'),
(105,2,23,40,1,''),
(106,2,23,43,25,'So spricht der HERR, Ich wil ewre Schuld vergeben.'),
(107,2,40,11,28,'Jhesus rieff die Müden zu sich, vnd gab jnen Ruge.'),
(108,2,40,14,25,'Vnd es war spat am abend, vnd er sprach zu jnen, Habt keine angst.'),
(109,2,43,3,16,'Gott hat die Menschen geliebet, vnd jnen seinen Son geschenckt, das sie das Leben finden.'),
(110,2,43,3,17,'Der Son ist komen zu heilen vnd zu retten, nicht zu verurteilen.'),
(111,2,43,8,12,'Jhesus redet zu den Leuten, Wer mir folget, findet Liecht fur seinen Weg.'),
(112,2,45,5,8,'Die Liebe Gottes ist grösser denn vnser Schuld.'),
(201,3,19,23,1,'Ein treuer Hirte ist Jehova; er leitet die Schafe zur grünen Weide.'),
(202,3,43,3,16,'Gott hat die Menschen geliebt und ihnen seinen Sohn gegeben, damit sie Leben finden.'),
(203,3,45,5,8,'Gottes Liebe ist größer als unsere Schuld.');
CREATE TABLE verse_canonical(verse_id INTEGER,canonical_id INTEGER);
INSERT INTO verse_canonical SELECT v.id,c.id FROM verses v JOIN canonical_passages c USING(book_id,chapter,verse);
CREATE VIRTUAL TABLE verses_fts USING fts4(text);
INSERT INTO verses_fts(docid,text) SELECT id,trim(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(replace(replace(replace(replace(replace(replace(replace(text,'Ä','a'),'Ö','o'),'Ü','u'),'ä','a'),'ö','o'),'ü','u'),'ß','ss')),'.',' '),',',' '),':',' '),';',' '),'!',' '),'?',' '),'''',' '),'-',' '),'  ',' '),'  ',' ')) FROM verses WHERE trim(text)<>'';
CREATE TABLE parallel_links(source_id INTEGER,target_id INTEGER);
INSERT INTO parallel_links VALUES(5,2),(5,13),(3,12),(4,12),(18,1),(22,1),(20,9),(12,21);
INSERT INTO parallel_links SELECT target_id,source_id FROM parallel_links;
CREATE TABLE voice_themes(id TEXT PRIMARY KEY,name TEXT);
INSERT INTO voice_themes VALUES('liebe','Liebe'),('licht','Licht'),('vergebung','Vergebung');
CREATE TABLE voice_theme_matches(theme_id TEXT,canonical_id INTEGER);
INSERT INTO voice_theme_matches VALUES('liebe',17),('liebe',5),('liebe',2),('liebe',13),('licht',14),('licht',18),('licht',22),('licht',1),('vergebung',20),('vergebung',9),('vergebung',2),('vergebung',11),('vergebung',21);
