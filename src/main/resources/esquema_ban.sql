-- Tablas de giros por grupo y su bitacora, con las columnas en el orden que usa Cargas.Masivas.
create table if not exists tbl_ban_giros (
    des_grupo varchar(50) not null,
    num_giro varchar(4) not null,
    des_giro varchar(100)
);

create table if not exists tbl_ban_loggiros (
    des_grupo varchar(50) not null,
    num_giro varchar(4) not null,
    des_giro varchar(100),
    des_accion varchar(4) not null,
    des_usuario varchar(50),
    fec_movimiento varchar(10),
    hor_movimiento varchar(8)
);
