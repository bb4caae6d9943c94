/* Pharmacy database "officine": the tables, columns and id generators that iDppDaemon reads and writes. */
create table PARAMS (
  CLEF varchar(64) not null,
  VALEUR varchar(255)
);

create table PHARMACIE (
  PHARMACIE_ID integer not null primary key,
  NUMERO_APB varchar(16)
);

create table PERSONNE (
  PERSONNE_ID integer not null primary key,
  NISS varchar(16),
  NOM varchar(64),
  PRENOM varchar(64)
);

create table PRESCRIPTEUR (
  PRESCRIPTEUR_ID integer not null primary key,
  MATRICULE varchar(16)
);

create table VENTE (
  VENTE_ID integer not null primary key,
  PERSONNE_ID integer,
  PRESCRIPTEUR_ID integer,
  DATE_VENTE timestamp,
  NUMERO_ORDONNANCE integer,
  MATRICULE_MEDECIN varchar(16) default ''
);

create table VENTE_LIGNE_SPECIALITE (
  VENTE_LIGNE_SPECIALITE_ID integer not null primary key,
  TAR_ID integer,
  DELIVRE integer,
  CBU varchar(16)
);

create table ORDO_LIGNE_SPECIALITE (
  VENTE_LIGNE_SPECIALITE_ID integer not null primary key,
  TAR_ID integer,
  DELIVRE integer,
  CBU varchar(16)
);

create table VENTE_LIGNE_PREPARATION (
  VENTE_LIGNE_PREPARATION_ID integer not null primary key,
  NOMBRE_FORME integer,
  FORME_GALENIQUE integer,
  DELIVRE integer,
  QUANTITE numeric(15,3),
  UNITE integer
);

create table ORDO_LIGNE_PREPARATION (
  VENTE_LIGNE_PREPARATION_ID integer not null primary key,
  NOMBRE_FORME integer,
  FORME_GALENIQUE integer,
  DELIVRE integer,
  QUANTITE numeric(15,3),
  UNITE integer
);

create table VENTE_DETAIL_PREPARATION (
  DETAIL_PREPARATION_ID integer not null primary key,
  LIGNE_VENTE_PREPARATION_ID integer,
  CNK varchar(16),
  TPM_ID integer,
  DOSE numeric(15,3),
  AD varchar(1),
  UNITE integer,
  TYPE_MATIERE_PREMIERE integer
);

create table ORDO_DETAIL_PREPARATION (
  DETAIL_PREPARATION_ID integer not null primary key,
  LIGNE_VENTE_PREPARATION_ID integer,
  CNK varchar(16),
  TPM_ID integer,
  DOSE numeric(15,3),
  AD varchar(1),
  UNITE integer,
  TYPE_MATIERE_PREMIERE integer
);

create table DPP_QUEUE (
  VENTE_ID integer,
  LIGNE_ID integer,
  TYPE_LIGNE varchar(3),
  POSOLOGIE varchar(255),
  TARGET varchar(3),
  STATUS varchar(4),
  HORIZON varchar(1),
  SGUID varchar(64) default '',
  DGUID varchar(64) default '',
  EXECUTE_AT timestamp
);

create table DPP_STATUS_MESSAGES (
  DPP_STATUS_MESSAGES_ID integer not null primary key,
  ORIGINATORTYPE varchar(64),
  SERVICETYPE varchar(64),
  MGUID varchar(64),
  DGUID varchar(64),
  MESSAGETYPE varchar(64),
  MESSAGESUBTYPE varchar(32),
  DATETIME varchar(64)
);

create table VENTE_LIGNE_REDACTION (
  VENTE_LIGNE_REDACTION_ID integer not null primary key,
  VENTE_ID integer,
  LIBELLE varchar(255),
  TVA numeric(15,2),
  REMISE numeric(15,2),
  RISTOURNE numeric(15,2),
  NOMBRE_DELIVRE integer,
  PRIX_PUBLIC numeric(15,2),
  APB integer,
  FRONTAL integer,
  CREDIT_ID integer
);

create table CAISSE (
  CAISSE_ID integer not null primary key,
  DATE_OPERATION timestamp,
  PRIX_UNITAIRE numeric(15,2),
  QUANTITE numeric(15,3),
  TICKET_MODERATEUR numeric(15,2),
  REMISE numeric(15,2),
  VENDEUR_ID integer,
  TVA numeric(15,2),
  VENTE_LIGNE_ID integer,
  NUMERO_VENTE integer,
  MODE_VENTILATION varchar(16),
  TERMINAL integer,
  APB integer,
  FRONTAL integer,
  MASQUE_BINAIRE integer
);

/* Each select from a CREATE_..._ID view hands out a new id. */
create sequence GEN_FOURNISSEUR_ID;
create sequence GEN_VENTE_LIGNE_ID;
create sequence GEN_CAISSE_ID;
create view CREATE_FOURNISSEUR_ID (FOURNISSEUR_ID) as select gen_id(GEN_FOURNISSEUR_ID, 1) from RDB$DATABASE;
create view CREATE_VENTE_LIGNE_ID (VENTE_LIGNE_ID) as select gen_id(GEN_VENTE_LIGNE_ID, 1) from RDB$DATABASE;
create view CREATE_CAISSE_ID (CAISSE_ID) as select gen_id(GEN_CAISSE_ID, 1) from RDB$DATABASE;

insert into PHARMACIE (PHARMACIE_ID, NUMERO_APB) values (1, '274559');
commit;
