DECLARE
	v_job_name VARCHAR2(128) := ?;
	v_owner VARCHAR2(128) := ?;
	v_wait VARCHAR2(10) := ?;
	handle NUMBER;
	job_state VARCHAR2(30);
BEGIN
	handle := DBMS_DATAPUMP.ATTACH(job_name => v_job_name, job_owner => v_owner);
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
