DECLARE
	v_schemas VARCHAR2(32767) := ?;
	v_dump_file VARCHAR2(4000) := ?;
	v_file_size VARCHAR2(100) := ?;
	v_log_file VARCHAR2(4000) := ?;
	v_directory VARCHAR2(128) := ?;
	v_job_name VARCHAR2(128) := ?;
	v_parallelism NUMBER := ?;
	v_wait VARCHAR2(10) := ?;
	v_remote_link VARCHAR2(128) := ?;
	v_flashback VARCHAR2(10) := ?;
	handle NUMBER;
	job_state VARCHAR2(30);
BEGIN
	IF v_schemas IS NULL THEN
		handle := DBMS_DATAPUMP.OPEN(operation => 'EXPORT', job_mode => 'FULL', remote_link => v_remote_link, job_name => v_job_name);
	ELSE
		handle := DBMS_DATAPUMP.OPEN(operation => 'EXPORT', job_mode => 'SCHEMA', remote_link => v_remote_link, job_name => v_job_name);
		DBMS_DATAPUMP.METADATA_FILTER(handle, 'SCHEMA_LIST', v_schemas);
	END IF;
	DBMS_DATAPUMP.ADD_FILE(handle, v_dump_file, v_directory, v_file_size, DBMS_DATAPUMP.KU$_FILE_TYPE_DUMP_FILE);
	DBMS_DATAPUMP.ADD_FILE(handle, v_log_file, v_directory, NULL, DBMS_DATAPUMP.KU$_FILE_TYPE_LOG_FILE);
	DBMS_DATAPUMP.SET_PARALLEL(handle, v_parallelism);
	IF v_flashback = 'yes' THEN
		DBMS_DATAPUMP.SET_PARAMETER(handle, 'FLASHBACK_TIME',
			'TO_TIMESTAMP(''' || TO_CHAR(SYSTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS.FF') || ''', ''YYYY-MM-DD HH24:MI:SS.FF'')');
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
