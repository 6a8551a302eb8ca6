-- Stand-in, in PostgreSQL, for the central configuration database: its parameter and translation
-- tables and the four functions of the PL/SQL package pkg_read_param that CentralConfigOracleDao
-- calls, with a little data for the runs in the README. Loaded by stubs/start-db.sh; loading it
-- again resets the data.

DROP SCHEMA IF EXISTS pkg_read_param CASCADE;
DROP TABLE IF EXISTS app_parameter, app_translation;

CREATE TABLE app_parameter (
    app_parameter_id serial PRIMARY KEY,
    opco             varchar(20)  NOT NULL,  -- a country, AA for the base set, or DEFAULT
    envtype          varchar(20)  NOT NULL,  -- upper case, as the dao asks for it
    appname          varchar(100) NOT NULL,
    name             varchar(200) NOT NULL,
    value            text,
    description      text,
    startup          integer      NOT NULL DEFAULT 0,
    last_updated     timestamp    NOT NULL DEFAULT clock_timestamp(),
    UNIQUE (opco, envtype, appname, name)
);

CREATE TABLE app_translation (
    app_translation_id serial PRIMARY KEY,
    country            varchar(20)  NOT NULL,
    language           varchar(2)   NOT NULL,
    name               varchar(200) NOT NULL,
    value              text,
    description        text,
    last_updated       timestamp    NOT NULL DEFAULT clock_timestamp(),
    UNIQUE (country, language, name)
);

CREATE SCHEMA pkg_read_param;

-- an update is a change: it moves last_updated
CREATE FUNCTION pkg_read_param.touch() RETURNS trigger AS $$
BEGIN
    NEW.last_updated := clock_timestamp();
    RETURN NEW;
END $$ LANGUAGE plpgsql;

CREATE TRIGGER app_parameter_touch BEFORE UPDATE ON app_parameter
    FOR EACH ROW EXECUTE FUNCTION pkg_read_param.touch();
CREATE TRIGGER app_translation_touch BEFORE UPDATE ON app_translation
    FOR EACH ROW EXECUTE FUNCTION pkg_read_param.touch();

-- the parameters of an environment and application, for the opco and DEFAULT (DEFAULT rows
-- first, so that an opco's own row comes after), changed after p_since unless it is null
CREATE FUNCTION pkg_read_param.sl_changed_param(p_opco varchar, p_envtype varchar, p_appname varchar,
                                                p_since timestamp) RETURNS refcursor AS $$
DECLARE
    result refcursor;
BEGIN
    OPEN result FOR
        SELECT app_parameter_id, opco, envtype, name, value, description, startup, appname
          FROM app_parameter
         WHERE opco IN (p_opco, 'DEFAULT') AND envtype = p_envtype AND appname = p_appname
           AND (p_since IS NULL OR last_updated > p_since)
         ORDER BY opco = 'DEFAULT' DESC, name;
    RETURN result;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION pkg_read_param.last_updated_param(p_opco varchar) RETURNS timestamp AS $$
    SELECT max(last_updated) FROM app_parameter WHERE opco = p_opco;
$$ LANGUAGE sql;

-- the translations of a country, changed after p_since unless it is null
CREATE FUNCTION pkg_read_param.sl_changed_translation(p_country varchar, p_since timestamp) RETURNS refcursor AS $$
DECLARE
    result refcursor;
BEGIN
    OPEN result FOR
        SELECT app_translation_id, country, language, name, value, description
          FROM app_translation
         WHERE country = p_country AND (p_since IS NULL OR last_updated > p_since)
         ORDER BY language, name;
    RETURN result;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION pkg_read_param.last_updated_translation(p_country varchar) RETURNS timestamp AS $$
    SELECT max(last_updated) FROM app_translation WHERE country = p_country;
$$ LANGUAGE sql;

-- data for stubs/config.db.properties: application demo-app in DEV, countries DE and IT
INSERT INTO app_parameter (opco, envtype, appname, name, value, description) VALUES
    ('AA', 'DEV', 'demo-app', 'maintenance.thread.enabled', 'false', 'Keep the configuration fresh in the background'),
    ('AA', 'DEV', 'demo-app', 'maintenance.thread.sleep.seconds', '30', NULL),
    ('AA', 'DEV', 'demo-app', 'MISSING_TRANSLATIONS_KEY_FILE_LOCATION', 'target/config/', NULL),
    ('AA', 'DEV', 'demo-app', 'support.email', 'support@example.com', 'Shown on error pages'),
    ('AA', 'DEV', 'demo-app', 'api.token', 'BsLx1KCUPUMJzHW4iQ8ikg==', 'Encrypted with the default key'),
    ('DEFAULT', 'DEV', 'demo-app', 'currency', 'EUR', NULL),
    ('DEFAULT', 'DEV', 'demo-app', 'page.size', '20', NULL),
    ('DE', 'DEV', 'demo-app', 'page.size', '25', NULL),
    ('DE', 'DEV', 'demo-app', 'shop.name', 'Beispiel Shop', NULL),
    ('IT', 'DEV', 'demo-app', 'shop.name', 'Negozio Esempio', NULL);

INSERT INTO app_translation (country, language, name, value, description) VALUES
    ('DE', 'de', 'greeting', 'Hallo', NULL),
    ('DE', 'en', 'greeting', 'Hello', 'Home page title'),
    ('IT', 'it', 'greeting', 'Ciao', NULL);
