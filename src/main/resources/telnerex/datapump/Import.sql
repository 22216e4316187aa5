DECLARE
	v_schemas VARCHAR2(32767) := ?;
	v_tables VARCHAR2(32767) := ?;
	v_dump_file VARCHAR2(4000) := ?;
	v_log_file VARCHAR2(4000) := ?;
	v_directory VARCHAR2(128) := ?;
	v_job_name VARCHAR2(128) := ?;
	v_parallelism NUMBER := ?;
	v_wait VARCHAR2(10) := ?;
	v_overwrite VARCHAR2(10) := ?;
	v_remote_link VARCHAR2(128) := ?;
	handle NUMBER;
	job_state VARCHAR2(30);
BEGIN
	IF v_tables IS NOT NULL THEN
		handle := DBMS_DATAPUMP.OPEN(operation => 'IMPORT', job_mode => 'TABLE', remote_link => v_remote_link, job_name => v_job_name);
		DBMS_DATAPUMP.METADATA_FILTER(handle, 'SCHEMA_LIST', v_schemas);
		DBMS_DATAPUMP.METADATA_FILTER(handle, 'NAME_LIST', v_tables);
	ELSIF v_schemas IS NOT NULL THEN
		handle := DBMS_DATAPUMP.OPEN(operation => 'IMPORT', job_mode => 'SCHEMA', remote_link => v_remote_link, job_name => v_job_name);
		DBMS_DATAPUMP.METADATA_FILTER(handle, 'SCHEMA_LIST', v_schemas);
	ELSE
		handle := DBMS_DATAPUMP.OPEN(operation => 'IMPORT', job_mode => 'FULL', remote_link => v_remote_link, job_name => v_job_name);
	END IF;
	-- java_add_code_here
	DBMS_DATAPUMP.ADD_FILE(handle, v_dump_file, v_directory, NULL, DBMS_DATAPUMP.KU$_FILE_TYPE_DUMP_FILE);
	DBMS_DATAPUMP.ADD_FILE(handle, v_log_file, v_directory, NULL, DBMS_DATAPUMP.KU$_FILE_TYPE_LOG_FILE);
	DBMS_DATAPUMP.SET_PARALLEL(handle, v_parallelism);
	IF v_overwrite = 'overwrite' THEN
		DBMS_DATAPUMP.SET_PARAMETER(handle, 'TABLE_EXISTS_ACTION', 'REPLACE');
	ELSE
		DBMS_DATAPUMP.SET_PARAMETER(handle, 'TABLE_EXISTS_ACTION', 'SKIP');
	END IF;
	DBMS_DATAPUMP.START_JOB(handle);
	IF v_wait = 'wait' THEN
		DBMS_DATAPUMP.WAIT_FOR_JOB(handle, job_state);
		IF job_state <> 'COMPLETED' THEN
			RAISE_APPLICATION_ERROR(-20000, 'Data Pump job ' || v_job_name || ' ended in state ' || job_state);
		END IF;
	ELSE
		DBMS_DATAPUMP.DETACH(handle);
	END IF;
END;
