INSERT INTO resources (id, type, extra, blob) VALUES (1, 'SRT', 'Oncology^Cardiology', NULL);
INSERT INTO resources (id, type, extra, blob) VALUES (2, 'NTS', 'Notes^', NULL);
INSERT INTO resources (id, type, extra, blob) VALUES (3, 'MLC', 'Medline^', NULL);
