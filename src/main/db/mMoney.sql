-- Base schema and seed of the bundled database src/main/assets/mMoney.db (built by make-db.sh).
--
-- DbHelper copies this file on first start and SQLiteOpenHelper then runs onUpgrade from the
-- stored user_version up to DbHelper.VERSION. onUpgrade's first step is "oldVersion < 4", so the
-- base is version 3: it holds only the tables and columns that no onUpgrade step adds. The steps
-- then add reg_planTransaction (4), ref_Accounts.hide_in_balance (5), reg_CurrenciesRate.manual (7),
-- ref_Accounts.hide_from_main_screen (8), ref_Accounts.debt_id (12), doc_transaction.currency_id
-- (15), doc_transaction.plan/auto and reg_Transactions.plan (19), doc_transaction.textSMS (21),
-- ref_Currency.symbol_right (25) and the other tables.
-- Dates are epoch milliseconds, ids are UUID strings, flags are 0/1.

PRAGMA user_version = 3;

-- Settings as name/value pairs (DbConstants). One row per name: setValue is a plain insert that
-- must overwrite the earlier value, and getValue reads a single row.
CREATE TABLE [Constants] (
  [name] NVARCHAR(50) NOT NULL,
  [value] NVARCHAR,
  PRIMARY KEY ([name]) ON CONFLICT REPLACE);

CREATE TABLE [ref_Currency] (
  [_id] CHAR(36) NOT NULL,
  [name] NVARCHAR(100),
  [short_name] NVARCHAR(10),
  [code] CHAR(3),
  [symbol] NVARCHAR(10),
  [cbr_id] CHAR(10),
  [favorite] INTEGER(1) DEFAULT 0,
  [deleted] INTEGER(1) DEFAULT 0,
  PRIMARY KEY ([_id]));

-- Rates against RUB per nominal, one row per currency and day; a later insert for the same day
-- (download, manual rate, recalculation for a new main currency) replaces the row.
CREATE TABLE [reg_CurrenciesRate] (
  [period] BIGINT NOT NULL,
  [currency_id] CHAR(36) NOT NULL,
  [rate] DOUBLE,
  [nominal] DOUBLE,
  [cross_rate] DOUBLE DEFAULT 0,
  PRIMARY KEY ([currency_id], [period]) ON CONFLICT REPLACE);

-- value is the cached balance (0 for groups); parent_id "" means top level.
CREATE TABLE [ref_Accounts] (
  [_id] CHAR(36) NOT NULL,
  [name] NVARCHAR(150),
  [parent_id] CHAR(36),
  [is_group] INTEGER(1) DEFAULT 0,
  [currency_id] CHAR(36),
  [value] DOUBLE DEFAULT 0,
  [image] NVARCHAR(50),
  [description] VARCHAR(500),
  [deleted] INTEGER(1) DEFAULT 0,
  PRIMARY KEY ([_id]));

CREATE TABLE [ref_Categories] (
  [_id] CHAR(36) NOT NULL,
  [name] NVARCHAR(150),
  [parent_id] CHAR(36),
  [is_group] INTEGER(1) DEFAULT 0,
  [transaction_type_id] INT DEFAULT 0,
  [default_account_id] CHAR(36),
  [image] NVARCHAR(50),
  [description] VARCHAR(500),
  [deleted] INTEGER(1) DEFAULT 0,
  PRIMARY KEY ([_id]));

CREATE TABLE [doc_transaction] (
  [_id] CHAR(36) NOT NULL,
  [date_transaction] BIGINT,
  [transaction_type_id] INT,
  [account_id] CHAR(36),
  [account_to_id] CHAR(36),
  [category_id] CHAR(36),
  [amount] DOUBLE,
  [amount_to] DOUBLE,
  [description] VARCHAR(1000),
  PRIMARY KEY ([_id]));
CREATE INDEX [doc_transaction_date] ON [doc_transaction] ([date_transaction]);

-- The values last entered per transaction type (no _id: TransactionCursor reads a row without
-- _id as a new transaction); each insert replaces the row of its type.
CREATE TABLE [doc_last_transaction] (
  [transaction_type_id] INT NOT NULL,
  [account_id] CHAR(36),
  [account_to_id] CHAR(36),
  [category_id] CHAR(36),
  PRIMARY KEY ([transaction_type_id]) ON CONFLICT REPLACE);

-- Account records of the transactions: receipts positive, expenses negative.
CREATE TABLE [reg_Transactions] (
  [transaction_id] CHAR(36) NOT NULL,
  [period] BIGINT,
  [account_id] CHAR(36),
  [type_id] INT(1),
  [transaction_type_id] INT,
  [category_id] CHAR(36),
  [amount] DOUBLE);
CREATE INDEX [reg_Transactions_account] ON [reg_Transactions] ([account_id], [period]);
CREATE INDEX [reg_Transactions_transaction] ON [reg_Transactions] ([transaction_id]);

-- Income and expense per category, one row for the category and one for each ancestor.
CREATE TABLE [reg_CategoriesTurnover] (
  [transaction_id] CHAR(36) NOT NULL,
  [period] BIGINT,
  [category_id] CHAR(36),
  [currency_id] CHAR(36),
  [amount] DOUBLE);
CREATE INDEX [reg_CategoriesTurnover_category] ON [reg_CategoriesTurnover] ([category_id], [period]);
CREATE INDEX [reg_CategoriesTurnover_transaction] ON [reg_CategoriesTurnover] ([transaction_id]);

-- Currencies: ISO 4217 letter code (short_name) and number (code), and the central bank's id
-- (cbr_id) under which CurrencyUtils downloads the rate against RUB. RUB has no cbr_id (stored 1:1).
-- favorite 1 marks the codes 643 and 980, as DbCurrency.insertCurrency does.
-- IDR and ILS are added by CommonUtils.updateData. Nothing else is seeded: categories come from
-- DbHelper.fillCategories, and Constants stays empty (no main_currency: the user picks one; no
-- version: updateData runs its data steps on first start).
INSERT INTO [ref_Currency] ([_id], [name], [short_name], [code], [symbol], [cbr_id], [favorite], [deleted]) VALUES
  ('8eee15c8-5d95-4fae-8832-98aaeaecc80c', 'Russian Ruble', 'RUB', '643', '₽', NULL, 1, 0),
  ('2c70ad05-5e4b-4c78-9840-b6024ff16ca6', 'US Dollar', 'USD', '840', '$', 'R01235', 0, 0),
  ('8fff66f2-ea73-4618-a3fc-11d4886663c8', 'Euro', 'EUR', '978', '€', 'R01239', 0, 0),
  ('e60a5bc5-5f6b-4255-b046-07fbac91af28', 'British Pound', 'GBP', '826', '£', 'R01035', 0, 0),
  ('697c8722-2d9a-4c2b-b632-5155fe07bd0b', 'Swiss Franc', 'CHF', '756', 'Fr.', 'R01775', 0, 0),
  ('21063ab8-1095-4350-b392-60adb350a84a', 'Japanese Yen', 'JPY', '392', '¥', 'R01820', 0, 0),
  ('8fb74c05-eab1-4459-ae4b-79da194390e5', 'Chinese Yuan', 'CNY', '156', '¥', 'R01375', 0, 0),
  ('82caccc5-d798-4c88-b42c-5c534132085c', 'Ukrainian Hryvnia', 'UAH', '980', '₴', 'R01720', 1, 0),
  ('2a2b469f-0580-4e5a-b0c8-7e7ce65a1992', 'Belarusian Ruble', 'BYN', '933', 'Br', 'R01090B', 0, 0),
  ('1dd23083-49f0-417c-9d5d-00f6995f21bb', 'Kazakhstani Tenge', 'KZT', '398', '₸', 'R01335', 0, 0),
  ('d85ce95d-b4de-41ac-bc68-e358578c3f61', 'Armenian Dram', 'AMD', '051', '֏', 'R01060', 0, 0),
  ('65123d03-255d-4209-ba43-6402b41f3049', 'Azerbaijani Manat', 'AZN', '944', '₼', 'R01020A', 0, 0),
  ('a87bea81-f509-45cd-8ec8-32548619af89', 'Georgian Lari', 'GEL', '981', '₾', 'R01210', 0, 0),
  ('d32ffa2c-a797-432f-b0bf-92d2c1595c37', 'Kyrgyzstani Som', 'KGS', '417', 'с', 'R01370', 0, 0),
  ('bc687bb3-8bd1-4c2b-99d3-dece2f9644f3', 'Moldovan Leu', 'MDL', '498', 'L', 'R01500', 0, 0),
  ('be1d2778-e0d1-4d08-a50a-18c01085f942', 'Tajikistani Somoni', 'TJS', '972', 'SM', 'R01670', 0, 0),
  ('f4d28f0a-01cf-47e2-8af3-91589b4b9369', 'Uzbekistani Som', 'UZS', '860', 'soʻm', 'R01717', 0, 0),
  ('96e57751-f9d9-41a1-ab0a-2d2b81ff865e', 'Polish Zloty', 'PLN', '985', 'zł', 'R01565', 0, 0),
  ('e70524a7-7d3d-4a4f-8b5c-637d53474914', 'Czech Koruna', 'CZK', '203', 'Kč', 'R01760', 0, 0),
  ('c93401dc-ebab-44c9-ab70-b7c3c2732303', 'Hungarian Forint', 'HUF', '348', 'Ft', 'R01135', 0, 0),
  ('2b9437b9-3340-4916-856a-94cbf0bddf03', 'Swedish Krona', 'SEK', '752', 'kr', 'R01770', 0, 0),
  ('21694251-63f2-4e0b-b236-c76f179035c0', 'Norwegian Krone', 'NOK', '578', 'kr', 'R01535', 0, 0),
  ('8e39c024-0a28-4e9f-ba1c-e1a631aad0a2', 'Danish Krone', 'DKK', '208', 'kr', 'R01215', 0, 0),
  ('ae822ec3-f0e1-4c07-a33f-651551c1ddb5', 'Turkish Lira', 'TRY', '949', '₺', 'R01700J', 0, 0),
  ('f1925f5b-deaf-4a64-9f5a-2a1e986217b6', 'Indian Rupee', 'INR', '356', '₹', 'R01270', 0, 0),
  ('4b10dd0a-1dd4-4865-9e3f-991e608204e4', 'Canadian Dollar', 'CAD', '124', 'C$', 'R01350', 0, 0),
  ('d244d996-d573-4ea4-aa7f-3e4eb9f6e01c', 'Australian Dollar', 'AUD', '036', 'A$', 'R01010', 0, 0),
  ('36d047e7-ec3f-4a11-b8d4-794db82030c9', 'South Korean Won', 'KRW', '410', '₩', 'R01815', 0, 0),
  ('0a44e4a2-e97a-45dc-b5fa-2c16729fc132', 'Brazilian Real', 'BRL', '986', 'R$', 'R01115', 0, 0),
  ('78cd157a-c791-4e9a-b361-0571d2ba1050', 'South African Rand', 'ZAR', '710', 'R', 'R01810', 0, 0);
