DECLARE
	v_job_name VARCHAR2(128) := ?;
	v_owner VARCHAR2(128) := ?;
	v_restart VARCHAR2(10) := ?;
	handle NUMBER;
BEGIN
	handle := DBMS_DATAPUMP.ATTACH(job_name => v_job_name, job_owner => v_owner);
	IF v_restart = 'restart' THEN
		DBMS_DATAPUMP.STOP_JOB(handle, immediate => 1, keep_master => 1);
	ELSE
		DBMS_DATAPUMP.STOP_JOB(handle, immediate => 1, keep_master => 0);
	END IF;
END;
