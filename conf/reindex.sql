create index ix_functions_occupant on Functions(occupantOID);
update Functions set isMain = 1 where isMain is null;
