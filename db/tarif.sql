/* Tariff database "tarif": the product names that iDppDaemon looks up. */
create table TAR15 (
  TAR_ID integer not null,
  LANGUE integer,
  SYNONYME integer,
  LIBELLE varchar(255)
);

create table TAR_BARCODE (
  TAR_ID integer not null,
  BARCODE_TYPE varchar(16),
  BARCODE varchar(32)
);

create table MAG11 (
  CNK varchar(16) not null,
  CODE_LANGUE integer,
  CODE_SYNONYME integer,
  DENOMINATION varchar(255)
);
commit;
