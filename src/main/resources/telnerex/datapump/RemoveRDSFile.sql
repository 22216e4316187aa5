DECLARE
	v_directory VARCHAR2(128) := ?;
	v_file VARCHAR2(4000) := ?;
BEGIN
	UTL_FILE.FREMOVE(v_directory, v_file);
END;
