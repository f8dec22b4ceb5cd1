PRAGMA user_version = 1;
CREATE TABLE index_nodes (id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT);
INSERT INTO index_nodes (name) VALUES ('Other');
INSERT INTO index_nodes (name) VALUES ('Unknown');
