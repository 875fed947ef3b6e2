CREATE TABLE IF NOT EXISTS cluster_property (prop_key VARCHAR PRIMARY KEY, prop_value VARCHAR,
    visibility VARCHAR NOT NULL DEFAULT 'VISIBLE');
CREATE TABLE IF NOT EXISTS jpd (jpd_id BIGINT PRIMARY KEY, name VARCHAR NOT NULL UNIQUE, hash VARCHAR, url VARCHAR,
    latitude FLOAT, longitude FLOAT, country_code VARCHAR, city_name VARCHAR, saas BOOLEAN);
CREATE SEQUENCE IF NOT EXISTS jpd_id_seq;
INSERT INTO cluster_property (prop_key, prop_value) VALUES ('service.id', 'jfmc@' || md5(random()::text)),
    ('mc.saas', 'false'), ('clients.accessJoin.maxRetry', '5'), ('clients.asyncTimeoutMillis', '5000')
ON CONFLICT DO NOTHING;
