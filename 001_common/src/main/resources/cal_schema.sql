-- Tables and columns that the raw SQL of the cost-accounting parts reads and writes (route "cal", and the one
-- inventory parameter table of route "scm"), and the settings rows that the code reads with no default. The platform
-- stand-in runs this file when it opens its database.

-- Cost records: voucher flags, write-off period, entry costs, cost detail per sub-element.
CREATE TABLE t_cal_calcostrecord (
    fid BIGINT PRIMARY KEY,
    fisfivoucher CHAR(1) DEFAULT '0',
    fisvoucher CHAR(1) DEFAULT '0',
    ffivoucherid BIGINT DEFAULT 0,
    ffivouchernum VARCHAR(255) DEFAULT ' ',
    fwriteoffperiodid BIGINT DEFAULT 0
);
CREATE TABLE t_cal_calcostrecordentry (
    fentryid BIGINT PRIMARY KEY,
    fbaseqty DECIMAL(23, 10) DEFAULT 0,
    fweight DECIMAL(23, 10) DEFAULT 0,
    fmaterialcost DECIMAL(23, 10) DEFAULT 0,
    factualcost DECIMAL(23, 10) DEFAULT 0,
    funitmaterialcost DECIMAL(23, 10) DEFAULT 0,
    funitactualcost DECIMAL(23, 10) DEFAULT 0,
    fcostsrc VARCHAR(255) DEFAULT ' ',
    fcostpricesource VARCHAR(255) DEFAULT ' ',
    fdesignatedcost CHAR(1) DEFAULT '0',
    fstocktypeid BIGINT DEFAULT 0
);
CREATE TABLE t_cal_costrecord_detail (
    fid BIGINT,
    fentryid BIGINT,
    fcostsubelementid BIGINT,
    fbaseqty DECIMAL(23, 10) DEFAULT 0,
    factualcost DECIMAL(23, 10) DEFAULT 0,
    funitactualcost DECIMAL(23, 10) DEFAULT 0
);
CREATE TABLE t_cal_voucher (
    fcostrecordid BIGINT
);

-- In and out calculation entries (weight upgrade).
CREATE TABLE t_cal_incalentry (
    fentryid BIGINT PRIMARY KEY,
    fbaseqty DECIMAL(23, 10) DEFAULT 0,
    fweight DECIMAL(23, 10) DEFAULT 0
);
CREATE TABLE t_cal_outcalentry (
    fentryid BIGINT PRIMARY KEY,
    fbaseqty DECIMAL(23, 10) DEFAULT 0,
    fweight DECIMAL(23, 10) DEFAULT 0
);

-- Cost adjustment bills.
CREATE TABLE t_cal_costadjustbill (
    fid BIGINT PRIMARY KEY,
    fisvoucher CHAR(1) DEFAULT '0',
    fvoucherid BIGINT DEFAULT 0,
    fvouchernum VARCHAR(255) DEFAULT ' '
);
CREATE TABLE t_cal_costadjustbillentry (
    fentryid BIGINT PRIMARY KEY,
    fstocktypeid BIGINT DEFAULT 0
);

-- Standard cost difference entries and group difference bills.
CREATE TABLE t_cal_stdcostdiffentry (
    fentryid BIGINT PRIMARY KEY,
    fgroupdiffbillid BIGINT DEFAULT 0,
    fgroupdiffbillnum VARCHAR(255) DEFAULT ' ',
    fstocktypeid BIGINT DEFAULT 0
);
CREATE TABLE t_cal_diffgroupbill (
    fid BIGINT PRIMARY KEY,
    fstocktypeid BIGINT DEFAULT 0
);

-- Other bills and balances whose stock type is recomputed.
CREATE TABLE t_cal_initbillentry (
    fentryid BIGINT PRIMARY KEY,
    fstocktypeid BIGINT DEFAULT 0
);
CREATE TABLE t_cal_price_proventry (
    fentryid BIGINT PRIMARY KEY,
    fstocktypeid BIGINT DEFAULT 0
);
CREATE TABLE t_cal_pricerevbillentry (
    fentryid BIGINT PRIMARY KEY,
    fstocktypeid BIGINT DEFAULT 0
);
CREATE TABLE t_cal_standcost_bal (
    fid BIGINT PRIMARY KEY,
    fstocktypeid BIGINT DEFAULT 0
);
CREATE TABLE t_cal_bal (
    fid BIGINT PRIMARY KEY,
    fstocktypeid BIGINT DEFAULT 0
);
CREATE TABLE t_cal_balance (
    fid BIGINT PRIMARY KEY,
    fstocktypeid BIGINT DEFAULT 0
);

-- Fee share records (rows are locked by a no-op update).
CREATE TABLE t_cal_feerecord (
    fid BIGINT PRIMARY KEY
);

-- Cost type and calculation org relation.
CREATE TABLE t_cal_costtypeorg (
    fcostaccountid BIGINT,
    fcalorgid BIGINT,
    fstorageorgunitid BIGINT DEFAULT 0,
    feffectdate TIMESTAMP,
    finvaliddate TIMESTAMP
);

-- Batch lock rows: a key can be inserted only once.
CREATE TABLE t_cal_db_lock (
    fid VARCHAR(255) PRIMARY KEY,
    flockop VARCHAR(255),
    flocktime TIMESTAMP,
    finstanceid VARCHAR(255)
);

-- Field mappings of the calculation bill rules.
CREATE TABLE t_cal_calfieldmap (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT DEFAULT 0,
    fcalfieldname VARCHAR(255),
    fcalfield VARCHAR(255),
    fsourcefieldname VARCHAR(255),
    fsourcefield VARCHAR(255),
    fisextendfield CHAR(1) DEFAULT '0'
);

-- Database parameters of cost accounting (route "cal") and of inventory (route "scm").
CREATE TABLE t_cal_dbparam (
    fkey VARCHAR(255) PRIMARY KEY,
    fvalue VARCHAR(255)
);
-- The integer parameters that the code reads with no default: cache timeouts in seconds, batch sizes, the lock
-- expiry in minutes and the run counter of the auto sync, which starts at 0.
INSERT INTO t_cal_dbparam (fkey, fvalue) VALUES
    ('stocktype_cache_timeout', '60'),
    ('costprice_cache_timeout', '60'),
    ('material_batch_size', '100'),
    ('costprice_scm_size', '10'),
    ('new_feeshare_batchsize', '10'),
    ('new_feeshare_redislock_expiretime', '15'),
    ('sync_auto_upgradedeletesubmitbill_times', '0');
CREATE TABLE t_im_invdbparam (
    fid BIGINT,
    fkey VARCHAR(255),
    fvalue VARCHAR(255)
);
