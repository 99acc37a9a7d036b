-- Host stand-in: the host database tables that the project's SQL names, with only the columns it names.
CREATE TABLE T_BAS_ASSISTANTDATA (FID BIGINT PRIMARY KEY, FCREATEORGID BIGINT);
CREATE TABLE T_BAS_ASSISTANTDATAENTRY (FENTRYID BIGINT PRIMARY KEY, FGROUPID BIGINT, FCREATEORGID BIGINT);
CREATE TABLE T_ORG_STRUCTURE (FORGID BIGINT, FVIEWID BIGINT, FISCTRLUNIT CHAR(1));
-- Each base-data entity's use-registration table (its table alias + "UseReg": FDATAID, FCREATEORGID,
-- FUSEORGID, FADMINORGID, FASSIGNORGID, FISASSIGN) is made with the entity's type (host.Assignments).
