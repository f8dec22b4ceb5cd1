INSERT INTO categories (cat_code, name, status, version) VALUES (12, 'Cardiology', 0, NULL);
INSERT INTO categories (cat_code, name, status, version) VALUES (14, 'Dermatology', 2, '1');
INSERT INTO categories (cat_code, name, status, version) VALUES (15, 'Oncology', 2, '1');
