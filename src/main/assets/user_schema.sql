-- User database (user.sqlite3). Times are epoch seconds, except userDownloads.lastAttempt (ms).
-- Live bookmark rows have isDeleted = 0.
CREATE TABLE leads (badgeId TEXT UNIQUE, firstName TEXT, lastName TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, synced INTEGER DEFAULT 0, date INTEGER);
CREATE TABLE registrants (serverId TEXT PRIMARY KEY, firstName TEXT, lastName TEXT, data TEXT);
CREATE TABLE userProductBookmarks (serverId TEXT, isDeleted INTEGER DEFAULT 0);
CREATE TABLE userEventBookmarks (serverId TEXT, isDeleted INTEGER DEFAULT 0);
CREATE TABLE userExhibitorBookmarks (serverId TEXT, isDeleted INTEGER DEFAULT 0);
CREATE TABLE userPersonBookmarks (serverId TEXT, isDeleted INTEGER DEFAULT 0);
CREATE TABLE userAbstractBookmarks (serverId TEXT, title TEXT, isDeleted INTEGER DEFAULT 0);
CREATE TABLE userScheduleLocks (eventId TEXT, canAdd INTEGER DEFAULT 1, canRemove INTEGER DEFAULT 1);
CREATE TABLE userHandoutBookmarks (handoutId TEXT, type TEXT, page INTEGER, isDeleted INTEGER DEFAULT 0);
CREATE TABLE userHandoutNotes (handoutId TEXT, handoutPage INTEGER, type TEXT, notes TEXT, imageUrl TEXT, UNIQUE (handoutId, handoutPage, type));
CREATE TABLE userDownloads (type TEXT, owningServerId TEXT, owningName TEXT, id TEXT, name TEXT, url TEXT, status INTEGER DEFAULT 0, completed INTEGER, lastAttempt INTEGER, totalSize INTEGER, amountCompleted INTEGER, localPath TEXT);
CREATE TABLE userScannedCodes (fullUri TEXT, date INTEGER, type TEXT);
CREATE TABLE friends (serverId TEXT);
CREATE TABLE survey_responses (otherId TEXT, surveyId TEXT, questionId TEXT, response TEXT, date INTEGER);
CREATE TABLE userScheduleRatings (scheduleId TEXT);
CREATE TABLE userNotes (objectId TEXT, objectType TEXT, note TEXT, evernoteGuid TEXT, date INTEGER);
CREATE TABLE userActionLog (action TEXT, value1 TEXT, value2 TEXT, date INTEGER);
CREATE TABLE userTimedActions (action TEXT, objectId TEXT, start INTEGER, "end" INTEGER);
CREATE TABLE userInfo (key TEXT PRIMARY KEY, value TEXT);
