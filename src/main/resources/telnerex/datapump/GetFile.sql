DECLARE
	v_source_directory VARCHAR2(128) := ?;
	v_source_file VARCHAR2(4000) := ?;
	v_dest_directory VARCHAR2(128) := ?;
	v_dest_file VARCHAR2(4000) := ?;
	v_remote_link VARCHAR2(128) := ?;
BEGIN
	DBMS_FILE_TRANSFER.GET_FILE(
		source_directory_object => v_source_directory,
		source_file_name => v_source_file,
		source_database => v_remote_link,
		destination_directory_object => v_dest_directory,
		destination_file_name => v_dest_file);
END;
