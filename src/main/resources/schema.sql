-- Every table and sequence of the framework, run by H2 (Oracle mode) each time the database opens.

CREATE TABLE IF NOT EXISTS TMP_ULC(app_id VARCHAR2(20),user_id VARCHAR2(50) UNIQUE NOT NULL,session_id VARCHAR2(50) NOT NULL,login_time DATE NOT NULL,lastaccess_time DATE NOT NULL);
