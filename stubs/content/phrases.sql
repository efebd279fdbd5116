CREATE TABLE phrases (id INTEGER PRIMARY KEY, rec_word TEXT, rec_sentence TEXT, word TEXT, word_translation TEXT, sentence TEXT, photo TEXT, chapter INTEGER);
INSERT INTO phrases VALUES (1, 'w1.wav', 's1.wav', 'apple', 'jabłko', 'An [apple] a day keeps the doctor away.', 'p1.png', 1);
INSERT INTO phrases VALUES (2, 'w2.wav', 's2.wav', 'to borrow', NULL, 'Can I [borrow] your pen?', 'p2.png', 2);
INSERT INTO phrases VALUES (3, 'w3.wav', 's3.wav', 'reliable', 'niezawodny', 'She is a [reliable] friend.', NULL, 3);
