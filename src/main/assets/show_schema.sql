-- Show database (show.sqlite3). Times are epoch seconds, durations minutes.
-- The show's content comes from its sync; only the dashboard screen ships here.
CREATE TABLE events (serverId TEXT PRIMARY KEY, parentId TEXT, type TEXT, unlisted INTEGER NOT NULL DEFAULT 0, date INTEGER, duration INTEGER, title TEXT, locationDescription TEXT, rowColor INTEGER NOT NULL DEFAULT -1, description TEXT, sortText TEXT, exhibitorId TEXT);
CREATE TABLE tracks (serverId TEXT PRIMARY KEY, title TEXT, parentId TEXT, trackType TEXT, sortText TEXT);
CREATE TABLE eventTracks (eventId TEXT, trackId TEXT);
CREATE TABLE boothAssignments (assignedId TEXT, assignedType TEXT, boothId TEXT);
CREATE TABLE booths (serverId TEXT PRIMARY KEY, number TEXT, placeId TEXT, x REAL, y REAL, routePointId TEXT);
CREATE TABLE handouts (serverId TEXT PRIMARY KEY, assignedId TEXT, assignedType TEXT, title TEXT, url TEXT, holdUntil INTEGER, removeAfter INTEGER);
CREATE TABLE presentations (serverId TEXT, eventId TEXT, url TEXT);
CREATE TABLE objectAttributes (objectId TEXT, objectType TEXT, name TEXT, value TEXT);
CREATE TABLE eventSpeakers (eventId TEXT, speakerId TEXT);
CREATE TABLE persons (serverId TEXT PRIMARY KEY, name TEXT, title TEXT, companyName TEXT, bio TEXT, pictureUrl TEXT);
CREATE TABLE exhibitors (serverId TEXT PRIMARY KEY, name TEXT, boothNumbers TEXT, description TEXT, rowColor INTEGER NOT NULL DEFAULT -1, logoUrl TEXT);
CREATE TABLE abstracts (serverId TEXT PRIMARY KEY, name TEXT, body TEXT, authors TEXT);
CREATE TABLE products (serverId TEXT PRIMARY KEY, name TEXT, description TEXT, imageUrl TEXT, exhibitorId TEXT, sortText TEXT);
CREATE TABLE productCategories (serverId TEXT, productId TEXT, category1 TEXT, category2 TEXT, category3 TEXT);
CREATE TABLE videos (serverId TEXT, assignedId TEXT);
CREATE TABLE documents (serverId TEXT PRIMARY KEY, name TEXT, url TEXT, type TEXT, sortText TEXT);
-- No type or sortText here: ShowDocumentsFragment names those columns unqualified in a join.
CREATE TABLE documentCategories (documentId TEXT, name TEXT);
CREATE TABLE screens (name TEXT PRIMARY KEY, json TEXT);
CREATE TABLE translations (objectId TEXT, objectType TEXT, field TEXT, language TEXT, value TEXT);
CREATE TABLE surveys (serverId TEXT PRIMARY KEY, title TEXT, startDate INTEGER, endDate INTEGER, json TEXT);
CREATE TABLE places (serverId TEXT PRIMARY KEY, name TEXT, imageUrl TEXT, width INTEGER, height INTEGER);
CREATE TABLE routePoints (serverId TEXT PRIMARY KEY, placeId TEXT, x REAL, y REAL);
CREATE TABLE routeEdges (fromId TEXT, toId TEXT, weight REAL);
INSERT INTO screens (name, json) VALUES ('dashboard', '{"css":"body{font-family:sans-serif;margin:0;padding:8px}ul.dashboard{list-style:none;margin:0;padding:0}ul.dashboard li{border-bottom:1px solid #ccc}ul.dashboard a{display:block;padding:14px 8px;color:#006BBD;text-decoration:none;font-size:18px}","resources":{},"content":[{"type":"html","content":"<ul class=\"dashboard\"><li><a href=\"ci2017peds://events\">Sessions</a></li><li><a href=\"ci2017peds://products\">Products</a></li><li><a href=\"ci2017peds://documents?type=daily\">Documents</a></li><li><a href=\"ci2017peds://favorites\">Favorites</a></li><li><a href=\"ci2017peds://qrhistory\">QR History</a></li><li><a href=\"ci2017peds://scan\">Scan</a></li><li><a href=\"ci2017peds://leads\">Lead Capture</a></li><li><a href=\"ci2017peds://featureunlock?feature=leads\">Unlock</a></li><li><a href=\"ci2017peds://backup\">Backup</a></li><li><a href=\"ci2017peds://search?query=\">Search</a></li></ul>"}]}');
