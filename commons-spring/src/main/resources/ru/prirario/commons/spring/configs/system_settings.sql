-- Настройки приложения в базе данных (PostgreSQL): CustomPropertiesFactoryBean.printActive() читает видимые.
CREATE TABLE IF NOT EXISTS system_settings (
    name       varchar(255) PRIMARY KEY,
    value      varchar(4000),
    visibility varchar(20) NOT NULL DEFAULT 'VISIBLE'
);
