/*
 * Base class for batch DML configurations: it turns the evaluated values of the configured columns
 * into rows, queues them, and hands the queue to the subclass's dmlSubmitBatchNew. execute and
 * executeAndFeedback create a BatchSubmitter, publish this config under KEY in the Calculator, and
 * run extractGroup, which calls extract once per ColumnRowGroup index or once with -1. Each
 * extract lets BatchSubmitter.run queue rows, then runBatch submits them, records feedback and
 * runs the submit jobs. Array values are expanded into several rows by
 * extractByValues2ColumnBatch, and the WHERE helpers group rows by their key columns for
 * subclasses.
 */
package com.fr.write.config;

import com.fr.base.ParameterMapNameSpace;
import com.fr.cache.Attachment;
import com.fr.data.DBFeedback;
import com.fr.general.FArray;
import com.fr.general.data.Condition;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.ColumnRowGroup;
import com.fr.stable.ListMap;
import com.fr.stable.Primitive;
import com.fr.stable.StableUtils;
import com.fr.stable.xml.FRFile;
import com.fr.write.DBWriteAction;
import com.fr.write.DMLReport;
import com.fr.write.NameSubmitJob;
import com.fr.write.batch.Where;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 批量dml配置
 */
public abstract class BatchDMLConfig extends DMLConfig {
    public static final String XML_TAG = "BatchDMLConfig";
    /**
     * 65536, a power of two, so subclasses can detect a full batch with the mask counter &
     * (BATCH_SIZE - 1), as DeleteConfig does; a value that is not a power of two would break that
     * test.
     */
    public static final int BATCH_SIZE = (1<<16);
    // 工作簿提交成功总次数
    private int totalTimes = 0;

    public BatchDMLConfig() {
    }

    /**
     * Only stored and returned here; nothing in this class changes it.
     */
    @Override
    public int getTotalTimes() {
        return totalTimes;
    }

    @Override
    public void setTotalTimes(int totalTimes) {
        this.totalTimes = totalTimes;
    }

    public void setColumnConfigList(List<ColumnConfig> columnConfigList) {
        this.columnConfigList = columnConfigList;
    }

    public void setSubmitJobList(List<NameSubmitJob> submitJobList) {
        this.submitJobList = submitJobList;
    }

    /**
     * 批量提交，返回成功提交的记录数
     */
    protected abstract int dmlSubmitBatchNew(Connection conn, Calculator c, List<ColumnValuesEntry> columnValuesEntryList) throws SQLException;

    /**
     * 判断所有ColumnConfig是否包含columnRowGroup
     */
    private boolean isColumnRowGroup() {
        int columnConfigCount = this.getColumnConfigCount();
        for (int i = 0; i < columnConfigCount; i++) {
            if (getColumnConfig(i).getColumnValue() instanceof ColumnRowGroup) {
                return true;
            }
        }
        return false;
    }

    private int getColumnRowGroupSize() {
        int columnConfigCount = this.getColumnConfigCount();
        for (int i = 0; i < columnConfigCount; i++) {
            Object columnValue = getColumnConfig(i).getColumnValue();
            if (columnValue instanceof ColumnRowGroup) {
                return ((ColumnRowGroup) columnValue).getSize();
            }
        }
        return 0;
    }

    /**
     * Runs every row without collecting feedback. KEY points at this config only while
     * extractGroup runs; the finally block closes the subclass statement and removes KEY even when
     * a submit throws, so a later config on the same Calculator does not see this one.
     */
    @Override
    public void execute(Connection conn, Calculator c) throws Exception {
        BatchSubmitter batchSubmitter = new BatchSubmitter(conn);
        c.setAttribute(KEY, this);
        try {
            extractGroup(batchSubmitter, c);
        } finally {
            closeStatement(conn);
            //到这里要把使用的东西全都移除掉
            c.removeAttribute(KEY);
        }
    }

    /**
     * Same flow as execute, but the submitter carries a fresh DBFeedback, which also makes run
     * keep a column-name-to-value map that runBatch adds to the feedback. The feedback is returned
     * only when every pass succeeds.
     */
    @Override
    public DBFeedback executeAndFeedback(Connection conn, Calculator c) throws Exception {
        BatchSubmitter batchSubmitter = new BatchSubmitter(conn, new DBFeedback());
        c.setAttribute(KEY, this);

        try {
            extractGroup(batchSubmitter, c);
            return batchSubmitter.feedback;
        } finally {
            closeStatement(conn);
            c.removeAttribute(KEY);
        }
    }

    /**
     * When any column holds a ColumnRowGroup, the size of the first such group sets the number of
     * passes, and pass i uses element i of the group with the related cells for index i; a group
     * of size 3 gives extract calls with 0, 1 and 2. Without a group one pass with index -1 is
     * made. Each pass ends with its own runBatch, so rows are submitted per group index.
     */
    private void extractGroup(BatchSubmitter batchSubmitter, Calculator c) throws Exception {
        //传了i就表示对columnRowGroup中的第i个Object进行计算
        final boolean hasGroup = isColumnRowGroup();
        if (hasGroup) {
            int columnRowGroupSize = getColumnRowGroupSize();
            for (int i = 0; i < columnRowGroupSize; i++) {
                extract(c, getRelatedColumnRows(i), (ColumnRow)c.getAttribute(ColumnRow.CURRENT_CR_KEY), batchSubmitter, i);
            }
        }else{
            extract(c, getRelatedColumnRows(), (ColumnRow) c.getAttribute(ColumnRow.CURRENT_CR_KEY), batchSubmitter, -1);
        }
    }

    /**
     * 给工作簿设定封装明细被集算器计算需要的东西，和批量更改的设定数组。
     */
    private static void extract(Calculator c,
                                ColumnRow[] columnRowList,
                                ColumnRow currentCR,
                                BatchSubmitter batchSubmitter, int index) throws Exception {
        // A DMLReport in the Calculator receives the submitter and returns a count; when there is
        // no report or the count is zero or less, run is called once directly so the current
        // values are still queued. runBatch follows in both cases and returns at once if nothing
        // was queued.
        DMLReport report = (DMLReport)c.getAttribute(DMLReport.KEY);
        int totalTime = 0;

        if (report != null) {
            totalTime = report.setCurrentColumnRow(columnRowList, currentCR, c, batchSubmitter, index);
        }
        //假如没有dataset，就只能去执行批量了
        if (totalTime <= 0) {
            batchSubmitter.run(0, c, index);
        }
        batchSubmitter.runBatch(c);
    }

    /**
     * run negates this to set each entry's modified flag.
     */
    private boolean isIgnoreUpdateInner(Calculator c) {
        return isIgnoreUpdate(c);
    }

    /**
     * 返回生成的重构后的BatchDMLColumnValues[]
     */
    private BatchDMLColumnValues[] rebuildDMLConfig(Calculator c, int index) throws CloneNotSupportedException {
        // Evaluates every column for the given group index (-1 without a group), keeping column
        // order so value i matches ColumnConfig i, then expands array values into rows.
        Object[] columnValues = new Object[getColumnConfigCount()];
        int columnConfigCount = this.getColumnConfigCount();
        for (int i = 0; i < columnConfigCount; i++) {
            ColumnConfig columnConfig = getColumnConfig(i);
            columnValues[i] = calculateColumnValue2DML(columnConfig.getColumnValue(), c, index);
        }
        return  extractByValues2ColumnBatch(columnValues);
    }


    /**
     * Without an attachment array the rows are the cross product of all array columns: values
     * {FArray(a,b), x, FArray(1,2)} give (a,x,1), (a,x,2), (b,x,1), (b,x,2). With one, the first
     * attachment array sets the row count and the other arrays are matched by position. The first
     * row object is added to the list before recursion fills it, because the recursion only
     * appends the clones it makes.
     */
    public BatchDMLColumnValues[] extractByValues2ColumnBatch(Object[] columnValues) throws CloneNotSupportedException {
        int primaryIndex = getPrimaryIndex(columnValues);
        List list = new ArrayList();
        if (primaryIndex == -1){
            //见下面addDMLConfig2List的解释，向list里加DMLConfig
            BatchDMLColumnValues batchDMLColumnValues = new BatchDMLColumnValues();
            list.add(batchDMLColumnValues);
            addDMLConfig2List(batchDMLColumnValues, 0, columnValues, list);
        }else{
            addDMLConfig2ListWithPrimary(list, columnValues, primaryIndex);
        }
        return (BatchDMLColumnValues[])list.toArray(new BatchDMLColumnValues[list.size()]);
    }

    /**
     * 获取columnValues中第一个附件数组的index，没有则返回-1
     */
    private int getPrimaryIndex(Object[] columnValues){
        // Returns the first column whose value is a non-empty FArray starting with an Attachment;
        // a later attachment array is then matched by position like any other array.
        for (int i = 0; i < columnValues.length; i++) {
            if (isAttachmentGroup(columnValues[i])){
                return i;
            }
        }
        return -1;
    }

    private boolean isAttachmentGroup(Object object){
        return object instanceof FArray && ((FArray)object).length() > 0 && ((FArray)object).elementAt(0) instanceof Attachment;
    }

    /**
     * 递归生成List<DMLConfig>的核心方法
     * @param dmlConfig 存储columnIndex列及之前列填好值的DMLConfig
     * @param columnIndex 表示从columnIndex列开始遍历，遍历到最后一个列后结束
     * @param columnValues 列表里的值，包括FArray和非FArray
     * @param list 生成的批量插入的数组组
     * @throws CloneNotSupportedException
     */
    private void addDMLConfig2List(BatchDMLColumnValues dmlConfig, int columnIndex, Object[] columnValues, List list) throws CloneNotSupportedException {
        //遍历到了columnIndex的最后一个，直接结束
        if (columnIndex >= columnValues.length){
            return;
        }
        //columnIndex列的值，可能是Object也可能是FArray
        Object columnValue = columnValues[columnIndex];
        //如果是FArray的话，要分别在每一列的上插入这个值
        if (columnValue instanceof FArray){
            int size = ((FArray)columnValue).length();
            // An empty array gets an empty string appended to it in place, so the column is still
            // written as "" and the row count is not multiplied by zero.
            if (size == 0){
                //如果该columnValue为空，则清空该列，下面一层遍历根据情况继续清空下面的值
                ((FArray)columnValue).add("");
                size++;
            }
            for (int i =0; i < size; i++){
                BatchDMLColumnValues addDMLConfig = dmlConfig;
                Object object = ((FArray)columnValue).elementAt(i);
                //i = 0的情况下，用的addDMLConfig就取了参数的dmlConfig，否则用的是克隆后了的对象
                if (i > 0){
                    // The clone is taken from the row as the previous iteration left it, so
                    // columns before columnIndex are kept and later ones are overwritten by this
                    // branch's recursion.
                    addDMLConfig = (BatchDMLColumnValues)addDMLConfig.clone();
                    list.add(addDMLConfig);
                }
                //columnIndex列添加完毕，columnIndex+1 列的逻辑同columnIndex列
                addDMLConfig.set(columnIndex, object);
                addDMLConfig2List(addDMLConfig, columnIndex + 1, columnValues,list);
            }
        }else{
            //非数组列，columnIndex一列完成，columnIndex+1列同理
            dmlConfig.set(columnIndex, columnValue);
            addDMLConfig2List(dmlConfig,columnIndex + 1, columnValues, list);
        }
    }

    /**
     * One row per element of the attachment array; each row is filled on its own from column 0, so
     * no cloning is needed here.
     */
    private void addDMLConfig2ListWithPrimary(List list, Object[] columnValues, int primaryIndex) throws CloneNotSupportedException {
        FArray primaryFArray = (FArray)columnValues[primaryIndex];
        int size = primaryFArray.length();
        for (int i = 0; i < size; i++){
            BatchDMLColumnValues dmlConfig = new BatchDMLColumnValues();
            list.add(dmlConfig);
            setDMLConfigValues(dmlConfig,0,columnValues,primaryIndex,i);
        }
    }

    private void setDMLConfigValues(BatchDMLColumnValues dmlConfig,int columnIndex,Object[] columnValues, int primaryIndex,int index) throws CloneNotSupportedException {
        //遍历结束
        if (columnIndex >= columnValues.length){
            return;
        }
        Object columnValue = columnValues[columnIndex];
        //columnValue为FArray，则取现成index处的数值
        if (columnValue instanceof FArray){
            int size = ((FArray)columnValue).length();
            // Arrays shorter than the primary repeat their last element: with a primary of size 3
            // and another column {p,q}, index 2 takes q, giving rows with p, q and q.
            if (index < size){
                columnValue = ((FArray)columnValue).elementAt(index);
            } else {
                //columnValue为FArray，但是index>=size，取最后一项数值；为空则清空该列
                columnValue = size == 0 ? "" : ((FArray)columnValue).elementAt(size - 1);
            }
        }
        //columnValue给dmlConfig赋值，继续下一列
        dmlConfig.set(columnIndex,columnValue);
        columnIndex++;
        setDMLConfigValues(dmlConfig,columnIndex,columnValues,primaryIndex,index);
    }

    /**
     * Decided from the Calculator state, not from a row's values, so every row queued in one run
     * call gets the same flag.
     */
    private boolean doDelete(Calculator c) {
        // 任一列标记为删除即删除
        int columnConfigCount = this.getColumnConfigCount();
        for (int i = 0; i < columnConfigCount; i++) {
            ColumnConfig columnConfig = getColumnConfig(i);
            if (columnConfig.isDeleted(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 比较和计算成功提交的sql数量
     *
     * @param dmlResult 提交sql结果集合
     * @return 成功的次数
     */
    protected int calSuccessCount(int[] dmlResult) {

        // Example: {1, 0, -2, -3} counts 3, because zero rows affected is still a successful
        // statement; a null array counts 0.
        int res = 0;
        if (dmlResult == null) {
            return res;
        }
        // JDBC reports failures as EXECUTE_FAILED (-3); SUCCESS_NO_INFO (-2) is a success whose row
        // count is unknown.
        for (int t : dmlResult) {
            if (t >= 0 || t == Statement.SUCCESS_NO_INFO) {
                res++;
            }
        }

        return res;
    }

    /**
     * 把主键为true的列名作为条件,BatchDMLColumnValues[]对应的列值作为逐一对应的条件值
     *
     * @return 创建条件
     * @param conn
     */
    protected Where generateWhereNew(Connection conn, Object[] columnValues) {
        // Adds one condition per key column, in column order, using value i of the row for
        // ColumnConfig i and the column type looked up on the connection. Returns null when no
        // column is a key.
        Where where = null;

        int columnConfigCount = this.getColumnConfigCount();
        for (int i = 0; i < columnConfigCount; i++) {
            ColumnConfig columnConfig = getColumnConfig(i);
            if (columnConfig.isKey()) {
                if (where == null) {
                    where = new Where();
                }
                String columnName = columnConfig.getColumnName();

                where.addColumn(columnName, getColumnType(columnName, conn), 0, columnValues[i]);
            }
        }
        return where;
    }

    /**
     * 根据where结果对数据进行聚合归类
     */
    protected Map<String, ListMap<Integer, ColumnValuesEntry>> generateColumnValuesEntryMapByWhere(Connection conn, List<ColumnValuesEntry> columnValuesEntryList) {
        // Rows whose key values render to the same WHERE SQL share one ListMap, whose Integer key
        // is the row's position in columnValuesEntryList, so per-row results can later be written
        // back to the right slot; rows 0, 3 and 5 in one group are keyed 0, 3 and 5.
        Map<String, ListMap<Integer, ColumnValuesEntry>> resultMap = new HashMap<String, ListMap<Integer, ColumnValuesEntry>>();
        for (int i = 0; i < columnValuesEntryList.size(); i++) {
            String key = generateWhereNew(conn, columnValuesEntryList.get(i).getColumnValues()).toStatementSQLString(getDialect(conn));
            if (resultMap.containsKey(key)) {
                resultMap.get(key).put(i, columnValuesEntryList.get(i));
            } else {
                ListMap<Integer, ColumnValuesEntry> listMap = new ListMap<Integer, ColumnValuesEntry>();
                listMap.put(i, columnValuesEntryList.get(i));
                resultMap.put(key, listMap);
            }

        }
        return resultMap;
    }


    /**
     * 一组批量提交的列值
     */
    public static class BatchDMLColumnValues implements Serializable, Cloneable {

        /**
         * Grows on demand; slot i holds the value for ColumnConfig i.
         */
        private ArrayList values = new ArrayList();

        /**
         * Pads with null up to column, so columns can be set in any order; FRFile values are
         * stored as their bytes.
         */
        protected void set(int column, Object value){
            while(column >= values.size()){
                values.add(null);
            }
            // 二进制文件数据转为字节数组
            if(value instanceof FRFile){
                values.set(column, ((FRFile)value).getBytes());
            }else {
                values.set(column, value);
            }

        }

        public Object get(int index){
            return values.get(index);
        }


        protected int size() {
            return values.size();
        }

        protected Object[] toArray() {
            return values.toArray();
        }

        /**
         * Gives the copy its own list, so setting a column on the clone leaves the original row's
         * list unchanged; addDMLConfig2List relies on this when branching rows. Each value goes
         * through StableUtils.cloneObject and set, so an FRFile becomes bytes here too.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            BatchDMLColumnValues clone = (BatchDMLColumnValues)super.clone();
            clone.values = new ArrayList();
            int size = this.size();
            for (int i = 0; i < size; i++){
                clone.set(i, StableUtils.cloneObject(this.get(i)));
            }
            return clone;
        }
    }

    /**
     * 工作簿当前页单元格执行的时候的批处理器类
     */
    class BatchSubmitter implements DBWriteAction {
        /**
         * One submitter serves a whole execute call and is reused for every group index; feedback
         * stays null when created by execute.
         */
        Connection conn;
        DBFeedback feedback;

        /**
         * Rows queued by run and submitted by runBatch, which clears the list after each submit.
         */
        List<ColumnValuesEntry> columnValuesEntryList = new ArrayList<ColumnValuesEntry>();

        public BatchSubmitter(Connection conn) {
            this.conn = conn;

        }

        public BatchSubmitter(Connection conn, DBFeedback feedback) {
            this.conn = conn;
            this.feedback = feedback;
        }

        /**
         * Created only when there are submit jobs or feedback, and kept across rows and group
         * indexes; each accepted row overwrites the value per column name, so it holds the values
         * of the last accepted row.
         */
        Map kvMap = null;

        /**
         * Expands the current values into rows and queues each valid one; rows that are all null
         * or fail the condition go to dealWithIllegal instead. The modified and delete flags come
         * from the Calculator, so all rows of one call share them.
         */
        public void run(int reserved, Calculator c, int index) throws Exception {
            if ((getSubmitJobCount() > 0 || feedback != null) && kvMap == null) {
                kvMap = new HashMap();
            }
            BatchDMLColumnValues[] batchDMLColumnValuesArray = rebuildDMLConfig(c, index);
            for (BatchDMLColumnValues batchDMLColumnValues : batchDMLColumnValuesArray) {
                Object[] columnValues = batchDMLColumnValues.toArray();

                if (isAllNull(columnValues) || !passCondition(columnValues, c)) {
                    dealWithIllegal(conn, c);
                    continue;
                }
                if (kvMap != null) {
                    int columnConfigCount = getColumnConfigCount();
                    for (int i = 0; i < columnConfigCount; i++) {

                        kvMap.put(getColumnConfig(i).getColumnName(), columnValues[i]);
                    }
                }
                boolean isModify = !isIgnoreUpdateInner(c);
                boolean doDelete = doDelete(c);
                columnValuesEntryList.add(new ColumnValuesEntry(columnValues, doDelete, isModify));
            }

        }

        /**
         * Submits the queued rows through the subclass, then adds the key-value map to the
         * feedback and runs the submit jobs. With an empty queue nothing happens, not even
         * feedback; jobs are skipped when no queued row is marked modified. The queue is cleared
         * before that check so a later group index never resubmits these rows.
         */
        public void runBatch(Calculator c) throws Exception {
            if (columnValuesEntryList.size() == 0) {
                return;
            }

            dmlSubmitBatchNew(conn, c, columnValuesEntryList);

            //批处理记录feedback反馈
            if (feedback != null) {
                feedback.addFeedbackMap(kvMap);
            }

            // 对比是不是需要忽略更新，是不是还有update语句
            boolean allIgnoreUpdate = true;
            for (ColumnValuesEntry ct : columnValuesEntryList) {
                if (ct.isModified()){
                    allIgnoreUpdate = false;
                    break;
                }
            }
            // 已提交的行不再保留, 下一个ColumnRowGroup序号从空开始
            columnValuesEntryList.clear();
            if (allIgnoreUpdate) return;

            // 执行提交事件
            ParameterMapNameSpace nameSpace = ParameterMapNameSpace.create(kvMap);
            // The jobs see the last accepted row's column values as named parameters through this
            // namespace, which the finally block removes again.
            c.pushNameSpace(nameSpace);
            Object originPTag = c.getAttribute(DMLConfig.P_TAG);
            // P_TAG is hidden while jobs run and put back afterwards, also when a job throws.
            c.removeAttribute(DMLConfig.P_TAG);

            try {
                int submitJobCount = getSubmitJobCount();
                for (int i = 0; i < submitJobCount; i++) {
                    getSubmitJob(i).getSubmitJob().doJob(c);
                }
            } finally {
                if (originPTag != null) {
                    c.setAttribute(DMLConfig.P_TAG, originPTag);
                }
                c.removeNameSpace(nameSpace);
            }

        }


        public boolean isDynamic() {
            return false;
        }

        /**
         * 是否全都是NULL，处理一下全空行
         *
         * @param columnValues 列值
         * @return 是否全都是NULL
         */
        private boolean isAllNull(Object[] columnValues) {
            // Both Java null and Primitive.NULL count as empty; a zero-length array counts as all
            // null.
            for (int i = 0; i < columnValues.length; i++) {
                if (columnValues[i] != null && columnValues[i] != Primitive.NULL) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 检验当前行是否通过了condition
         *
         * @param columnValues 行值
         * @param calculator   计算当前的值用
         * @return  是否通过了condition
         */
        private boolean passCondition(Object[] columnValues, Calculator calculator) {
            // With no condition set every row passes.
            if(getCondition() != null){
                // The row is wrapped as a one-row table carrying the column names, so the
                // condition can refer to columns by name.
                Condition condition = getCondition();
                List oneLine = new ArrayList();
                oneLine.add(columnValues);
                String[] columnNames = new String[getColumnConfigCount()];
                for(int i = 0; i < getColumnConfigCount(); i++){
                    columnNames[i] = getColumnConfig(i).getColumnName();
                }

                int[] check = condition.evalTableData(new SimpleDataModel(oneLine, columnNames),
                        new int[]{0},
                        0,
                        calculator);
                // The row passes only when evaluating over row 0 returns exactly one index.
                return check != null && check.length == 1;
            }
            return true;
        }

    }
}
