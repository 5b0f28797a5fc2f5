-- Таблицы модуля cluster для PostgreSQL (в production - Oracle).

-- DateService: однострочное представление для SELECT CURRENT_TIMESTAMP FROM XDUAL
CREATE OR REPLACE VIEW XDUAL AS SELECT 'X' AS DUMMY;

-- KeepaliveService: живые процессы
CREATE TABLE IF NOT EXISTS DB_LOCK_KEEPALIVE (
    PROCESS_ID  varchar(100) NOT NULL UNIQUE,
    EXPIRY_DATE timestamp    NOT NULL
);

-- DatabaseSLockProvider: простые блокировки
CREATE TABLE IF NOT EXISTS DB_LOCK (
    LOCK_ID      varchar(255) PRIMARY KEY,
    PROCESS_ID   varchar(100) NOT NULL,
    CREATED_DATE timestamp    NOT NULL
);

-- DatabaseExpiringLocksProvider: блокировки со сроком жизни (EXPIRE в миллисекундах)
CREATE TABLE IF NOT EXISTS ASYNC_DB_LOCKS (
    LOCK_ID    varchar(255) PRIMARY KEY,
    EXPIRE     bigint       NOT NULL,
    CREATOR_ID varchar(100) NOT NULL,
    LOCK_STATE varchar(20)  NOT NULL
);

-- DbRetriableExecutor: очередь задач и задачи, исчерпавшие попытки
CREATE TABLE IF NOT EXISTS RETRIABLE_TASK (
    UUID           varchar(100) PRIMARY KEY,
    QUEUE_NAME     varchar(255) NOT NULL,
    CREATED_DATE   timestamp    NOT NULL,
    NEXT_DATE      timestamp    NOT NULL,
    ATTEMPT_NUMBER integer      NOT NULL,
    CLASS_NAME     varchar(500) NOT NULL,
    CREATED_BY     varchar(100),
    HOLDED_BY      varchar(100),
    DATA           bytea,
    IV             varchar(64)
);
CREATE INDEX IF NOT EXISTS RETRIABLE_TASK_QUEUE_NEXT ON RETRIABLE_TASK (QUEUE_NAME, NEXT_DATE);

CREATE TABLE IF NOT EXISTS RETRIABLE_TRASH (
    UUID           varchar(100) PRIMARY KEY,
    QUEUE_NAME     varchar(255) NOT NULL,
    CREATED_DATE   timestamp    NOT NULL,
    NEXT_DATE      timestamp    NOT NULL,
    ATTEMPT_NUMBER integer      NOT NULL,
    CLASS_NAME     varchar(500) NOT NULL,
    CREATED_BY     varchar(100),
    DATA           bytea,
    IV             varchar(64),
    TRASH_DATE     timestamp    NOT NULL,
    TRASH_REASON   varchar(50)
);

-- DatabaseSessionPersister: сессии (времена в миллисекундах)
CREATE TABLE IF NOT EXISTS SESSION_MAP (
    KEY                        varchar(255) NOT NULL,
    ALIAS                      varchar(255) NOT NULL,
    CREATION_TIME_MILLIS       bigint       NOT NULL,
    LAST_ACCESSED_TIME_MILLIS  bigint       NOT NULL,
    EXPIRE_AFTER_ACCESS_MILLIS bigint,
    EXPIRE_AFTER_WRITE_MILLIS  bigint,
    IV                         varchar(64),
    VALUE                      bytea,
    PRIMARY KEY (KEY, ALIAS)
);
