/*
 * Holds one algorithm request of ten fields in protocol buffers form: two identifier strings,
 * int64 start and end times, and strings for dimension config, database, table, SQL, algorithm
 * name and algorithm parameter. Incoming bytes go through the static parseFrom overloads to
 * PARSER, which calls the stream constructor to fill the fields tag by tag. Outgoing, writeTo and
 * getSerializedSize emit only the fields that differ from "" or 0, followed by any unknown fields.
 * The nested Builder collects values through setters or mergeFrom, and buildPartial copies them
 * into a new message, which has no setters of its own. Each string field is an Object holding
 * either a String or a ByteString, and each getter stores whichever form it last produced; the
 * shared DEFAULT_INSTANCE, with every field empty or zero, anchors newBuilder, toBuilder and the
 * mergeFrom shortcut.
 */
package com.ixnodor.aops.monitor.rongyao;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <pre>
 * 请求入参
 * </pre>
 *
 * Protobuf type {@code grpc.algorithm.AlgorithmRequest}
 */
public  final class AlgorithmRequest extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:grpc.algorithm.AlgorithmRequest)
        AlgorithmRequestOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use AlgorithmRequest.newBuilder() to construct.
    private AlgorithmRequest(GeneratedMessageV3.Builder<?> builder) {
        // Only Builder.buildPartial calls this, and it assigns every field right after this
        // returns. The base constructor takes the builder's unknown fields, so the string fields
        // here stay null until buildPartial copies them.
        super(builder);
    }
    private AlgorithmRequest() {
        // Strings start as "" rather than null, so every getter and the isEmpty checks in writeTo
        // work on a fresh instance. The two long fields already default to 0 under Java rules.
        // This constructor builds DEFAULT_INSTANCE and is the first step of the parsing
        // constructor.
        alertId_ = "";
        algorithmAnalysisId_ = "";
        dimensionConfig_ = "";
        queryDatabase_ = "";
        queryTable_ = "";
        querySql_ = "";
        algorithmName_ = "";
        algorithmParameter_ = "";
    }

    /**
     * Returns whatever set the running constructor stored: the tags collected while parsing, or
     * the builder's set passed through the base constructor.
     */
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }
    /**
     * Decodes one message from the stream, and PARSER.parsePartialFrom is its only caller. Fields
     * absent from the input keep the "" or 0 set by this(). A field that appears twice keeps its
     * last value, because each case simply overwrites it.
     */
    private AlgorithmRequest(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected up front because parseUnknownField below receives it, even
        // though this message declares no extensions.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        int mutable_bitField0_ = 0;
        // Tags that match no case are copied into this set, so that writeTo can emit them again
        // unchanged and equals and hashCode take them into account.
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of input, and the case 0 branch turns that into the
                // loop exit. A tag packs the field number and wire type as (number << 3) | type.
                // For example, 10 is field 1 with type 2 (a length-delimited string), and 24 is
                // field 3 with type 0 (a varint).
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        continue;
                    // Any other tag lands here and is stored as unknown, including a known field
                    // number that arrives with a different wire type, such as 8 for field 1 as a
                    // varint. parseUnknownField returns false on an end-group tag, which ends this
                    // message.
                    default: {
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        continue;
                    }
                    case 10: {
                        // readStringRequireUtf8 throws InvalidProtocolBufferException on bytes
                        // that are not valid UTF-8, so the String stored in the field is always
                        // well formed.
                        String s = input.readStringRequireUtf8();

                        alertId_ = s;
                        continue;
                    }
                    case 18: {
                        String s = input.readStringRequireUtf8();

                        algorithmAnalysisId_ = s;
                        continue;
                    }
                    case 24: {

                        // Tag 24 is field 3 as a varint. readInt64 reads up to ten bytes, and a
                        // negative value always takes the full ten.
                        startTime_ = input.readInt64();
                        continue;
                    }
                    case 32: {

                        // Tag 32 is field 4, decoded the same way as startTime.
                        endTime_ = input.readInt64();
                        continue;
                    }
                    case 42: {
                        String s = input.readStringRequireUtf8();

                        // The tags from 42 through 82 step by 8, because raising the field number
                        // by 1 raises the tag by 8. So 42 is field 5 and 82 is field 10, all
                        // length-delimited.
                        dimensionConfig_ = s;
                        continue;
                    }
                    case 50: {
                        String s = input.readStringRequireUtf8();

                        queryDatabase_ = s;
                        continue;
                    }
                    case 58: {
                        String s = input.readStringRequireUtf8();

                        queryTable_ = s;
                        continue;
                    }
                    case 66: {
                        String s = input.readStringRequireUtf8();

                        querySql_ = s;
                        continue;
                    }
                    case 74: {
                        String s = input.readStringRequireUtf8();

                        algorithmName_ = s;
                        continue;
                    }
                    case 82: {
                        String s = input.readStringRequireUtf8();

                        algorithmParameter_ = s;
                        continue;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The half-filled message is attached to the exception, so Builder.mergeFrom can still
            // merge the fields that were read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are wrapped, so this constructor only throws
            // InvalidProtocolBufferException. The original cause stays reachable through
            // unwrapIOException.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // This runs on success and on failure alike, so even an unfinished message carries the
            // unknown fields read so far rather than null.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor comes from AlgorithmServiceProto. hashCode mixes its hash in first, so
        // the message type itself contributes to every hash value.
        return AlgorithmServiceProto.internal_static_grpc_algorithm_AlgorithmRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Reflective access by field descriptor, such as getField, goes through this table. The
        // table is bound to the message and builder classes on first use.
        return AlgorithmServiceProto.internal_static_grpc_algorithm_AlgorithmRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        AlgorithmRequest.class, AlgorithmRequest.Builder.class);
    }

    /**
     * The field number constants are also mixed into hashCode, one before each field's value.
     */
    public static final int ALERTID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString. It is volatile, so the form cached by one thread's
     * getter is seen whole by other threads. The parser stores a String here, while buildPartial
     * passes on whichever form the builder held.
     */
    private volatile Object alertId_;
    /**
     * <pre>
     * 告警ID
     * </pre>
     *
     * <code>string alertId = 1;</code>
     */
    public String getAlertId() {
        // When the field holds bytes, they are decoded once and the String replaces them, so later
        // calls return the cached String without decoding again.
        Object ref = alertId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            alertId_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * 告警ID
     * </pre>
     *
     * <code>string alertId = 1;</code>
     */
    public com.google.protobuf.ByteString
    getAlertIdBytes() {
        // This is the inverse of getAlertId: a String is encoded once and the ByteString replaces
        // it. writeTo and getSerializedSize call this form, so after serializing, the field holds
        // bytes until the next getAlertId call.
        Object ref = alertId_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            alertId_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int ALGORITHMANALYSISID_FIELD_NUMBER = 2;
    /**
     * Uses the same dual String or ByteString storage as alertId_, converted lazily by the two
     * getters below.
     */
    private volatile Object algorithmAnalysisId_;
    /**
     * <pre>
     * 分析任务ID
     * </pre>
     *
     * <code>string algorithmAnalysisId = 2;</code>
     */
    public String getAlgorithmAnalysisId() {
        // On first access after parsing or building from bytes, decodes the UTF-8 and keeps the
        // String for later calls.
        Object ref = algorithmAnalysisId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            algorithmAnalysisId_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * 分析任务ID
     * </pre>
     *
     * <code>string algorithmAnalysisId = 2;</code>
     */
    public com.google.protobuf.ByteString
    getAlgorithmAnalysisIdBytes() {
        // Encodes and caches the UTF-8 bytes. writeTo relies on this form to test for the empty
        // default.
        Object ref = algorithmAnalysisId_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            algorithmAnalysisId_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int STARTTIME_FIELD_NUMBER = 3;
    /**
     * 0 is both the default and the value that is never written, so a reader cannot tell an
     * explicit 0 from an absent field.
     */
    private long startTime_;
    /**
     * <pre>
     * 开始时间
     * </pre>
     *
     * <code>int64 startTime = 3;</code>
     */
    public long getStartTime() {
        return startTime_;
    }

    public static final int ENDTIME_FIELD_NUMBER = 4;
    /**
     * Follows the same zero-means-absent rule as startTime_. Nothing in this class relates it to
     * startTime_, so the two times may come in any order.
     */
    private long endTime_;
    /**
     * <pre>
     * 结束时间
     * </pre>
     *
     * <code>int64 endTime = 4;</code>
     */
    public long getEndTime() {
        return endTime_;
    }

    public static final int DIMENSIONCONFIG_FIELD_NUMBER = 5;
    /**
     * Another dual-form string field. Serialization only looks at whether it is empty, and the
     * content passes through unchanged.
     */
    private volatile Object dimensionConfig_;
    /**
     * <pre>
     * 维度信息
     * </pre>
     *
     * <code>string dimensionConfig = 5;</code>
     */
    public String getDimensionConfig() {
        // Decodes and caches the String when the field currently holds bytes.
        Object ref = dimensionConfig_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            dimensionConfig_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * 维度信息
     * </pre>
     *
     * <code>string dimensionConfig = 5;</code>
     */
    public com.google.protobuf.ByteString
    getDimensionConfigBytes() {
        // Returns or builds the byte form and leaves it stored, so the writeTo call that follows
        // can reuse it.
        Object ref = dimensionConfig_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            dimensionConfig_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int QUERYDATABASE_FIELD_NUMBER = 6;
    /**
     * The content is passed through as received. Only its emptiness decides whether field 6 goes
     * on the wire.
     */
    private volatile Object queryDatabase_;
    /**
     * <pre>
     * 数据库名称
     * </pre>
     *
     * <code>string queryDatabase = 6;</code>
     */
    public String getQueryDatabase() {
        // Converts bytes to a String at most once until the byte getter swaps the form back.
        Object ref = queryDatabase_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            queryDatabase_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * 数据库名称
     * </pre>
     *
     * <code>string queryDatabase = 6;</code>
     */
    public com.google.protobuf.ByteString
    getQueryDatabaseBytes() {
        // Caches the encoded bytes in place of the String.
        Object ref = queryDatabase_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            queryDatabase_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int QUERYTABLE_FIELD_NUMBER = 7;
    /**
     * Dual-form storage like the other string fields, and empty means not written.
     */
    private volatile Object queryTable_;
    /**
     * <pre>
     * 数据表名称
     * </pre>
     *
     * <code>string queryTable = 7;</code>
     */
    public String getQueryTable() {
        // Decodes once and replaces the bytes with the String.
        Object ref = queryTable_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            queryTable_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * 数据表名称
     * </pre>
     *
     * <code>string queryTable = 7;</code>
     */
    public com.google.protobuf.ByteString
    getQueryTableBytes() {
        // Encodes once and replaces the String with the bytes.
        Object ref = queryTable_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            queryTable_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int QUERYSQL_FIELD_NUMBER = 8;
    /**
     * The SQL text is only stored and passed through here; nothing in this class parses or checks
     * it.
     */
    private volatile Object querySql_;
    /**
     * <pre>
     * 查询数据sql语句
     * </pre>
     *
     * <code>string querySql = 8;</code>
     */
    public String getQuerySql() {
        // Decodes lazily. Two calls in a row return the same String object.
        Object ref = querySql_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            querySql_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * 查询数据sql语句
     * </pre>
     *
     * <code>string querySql = 8;</code>
     */
    public com.google.protobuf.ByteString
    getQuerySqlBytes() {
        // Supplies the bytes that writeTo and getSerializedSize test and write for field 8.
        Object ref = querySql_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            querySql_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int ALGORITHMNAME_FIELD_NUMBER = 9;
    /**
     * Stored as given. An empty name is treated the same as an absent one on the wire.
     */
    private volatile Object algorithmName_;
    /**
     * <pre>
     * 算法名称
     * </pre>
     *
     * <code>string algorithmName = 9;</code>
     */
    public String getAlgorithmName() {
        // Decodes and caches the String form.
        Object ref = algorithmName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            algorithmName_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * 算法名称
     * </pre>
     *
     * <code>string algorithmName = 9;</code>
     */
    public com.google.protobuf.ByteString
    getAlgorithmNameBytes() {
        // Encodes and caches the byte form.
        Object ref = algorithmName_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            algorithmName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int ALGORITHMPARAMETER_FIELD_NUMBER = 10;
    /**
     * The last string field, number 10. Its parameter text is carried opaquely.
     */
    private volatile Object algorithmParameter_;
    /**
     * <pre>
     * 算法参数
     * </pre>
     *
     * <code>string algorithmParameter = 10;</code>
     */
    public String getAlgorithmParameter() {
        // Returns the cached String, or decodes and caches it from bytes.
        Object ref = algorithmParameter_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            com.google.protobuf.ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            algorithmParameter_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * 算法参数
     * </pre>
     *
     * <code>string algorithmParameter = 10;</code>
     */
    public com.google.protobuf.ByteString
    getAlgorithmParameterBytes() {
        // Returns the cached bytes, or encodes and caches them from the String.
        Object ref = algorithmParameter_;
        if (ref instanceof String) {
            com.google.protobuf.ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            algorithmParameter_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Caches the result of isInitialized: -1 means not yet computed, 1 means true and 0 means
     * false.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // No field is required, so the check always settles on true and stores 1; nothing in this
        // class stores 0.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in field-number order, and each string is skipped when its UTF-8
        // bytes are empty. Testing through the Bytes getter also leaves the field cached as a
        // ByteString, so writeString can copy the bytes instead of encoding again.
        if (!getAlertIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, alertId_);
        }
        if (!getAlgorithmAnalysisIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, algorithmAnalysisId_);
        }
        // Zero times are omitted like empty strings, and a reader restores them as 0 anyway.
        if (startTime_ != 0L) {
            output.writeInt64(3, startTime_);
        }
        if (endTime_ != 0L) {
            output.writeInt64(4, endTime_);
        }
        if (!getDimensionConfigBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 5, dimensionConfig_);
        }
        if (!getQueryDatabaseBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 6, queryDatabase_);
        }
        if (!getQueryTableBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 7, queryTable_);
        }
        if (!getQuerySqlBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 8, querySql_);
        }
        if (!getAlgorithmNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 9, algorithmName_);
        }
        if (!getAlgorithmParameterBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 10, algorithmParameter_);
        }
        // Unknown fields kept from parsing are appended last, after field 10.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize holds -1 until the total has been computed. Caching the total works because
        // a built message offers no setters that could change it.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        // Worked example: with only alertId "a1" set, the size is 1 tag byte + 1 length byte + 2
        // data bytes = 4. Adding startTime 1000 adds 1 tag byte + 2 varint bytes = 3, for a total
        // of 7.
        size = 0;
        if (!getAlertIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, alertId_);
        }
        if (!getAlgorithmAnalysisIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, algorithmAnalysisId_);
        }
        if (startTime_ != 0L) {
            // A negative startTime counts 11 bytes: 1 for the tag and 10 for the sign-extended
            // varint.
            size += CodedOutputStream
                    .computeInt64Size(3, startTime_);
        }
        if (endTime_ != 0L) {
            size += CodedOutputStream
                    .computeInt64Size(4, endTime_);
        }
        if (!getDimensionConfigBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(5, dimensionConfig_);
        }
        if (!getQueryDatabaseBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(6, queryDatabase_);
        }
        if (!getQueryTableBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(7, queryTable_);
        }
        if (!getQuerySqlBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(8, querySql_);
        }
        if (!getAlgorithmNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(9, algorithmName_);
        }
        if (!getAlgorithmParameterBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(10, algorithmParameter_);
        }
        // The total must match exactly what writeTo emits, since length-prefixed framing of this
        // message uses this number.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut first. An object of another type is handed to the base class
        // comparison.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AlgorithmRequest)) {
            return super.equals(obj);
        }
        AlgorithmRequest other = (AlgorithmRequest) obj;

        // Compares decoded Strings, so two messages holding the same text, one as a String and the
        // other as a ByteString, still compare equal. The call may convert and cache the field on
        // either side.
        if (!getAlertId()
                .equals(other.getAlertId())) {
            return false;
        }
        if (!getAlgorithmAnalysisId()
                .equals(other.getAlgorithmAnalysisId())) {
            return false;
        }
        // The times are compared as plain longs.
        if (getStartTime()
                != other.getStartTime()) {
            return false;
        }
        if (getEndTime()
                != other.getEndTime()) {
            return false;
        }
        if (!getDimensionConfig()
                .equals(other.getDimensionConfig())) {
            return false;
        }
        if (!getQueryDatabase()
                .equals(other.getQueryDatabase())) {
            return false;
        }
        if (!getQueryTable()
                .equals(other.getQueryTable())) {
            return false;
        }
        if (!getQuerySql()
                .equals(other.getQuerySql())) {
            return false;
        }
        if (!getAlgorithmName()
                .equals(other.getAlgorithmName())) {
            return false;
        }
        if (!getAlgorithmParameter()
                .equals(other.getAlgorithmParameter())) {
            return false;
        }
        // Unknown fields count too, so two messages equal in all ten fields still differ if only
        // one carried extra unparsed tags.
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 0 marks a hash that has not been computed yet, so a message whose hash works out to
        // exactly 0 recomputes it on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each step multiplies by a prime and adds, with int overflow wrapping silently. The field
        // number goes in with factor 37 and the value with 53, so equal values in different fields
        // shift the result differently.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + ALERTID_FIELD_NUMBER;
        hash = (53 * hash) + getAlertId().hashCode();
        hash = (37 * hash) + ALGORITHMANALYSISID_FIELD_NUMBER;
        hash = (53 * hash) + getAlgorithmAnalysisId().hashCode();
        hash = (37 * hash) + STARTTIME_FIELD_NUMBER;
        // Internal.hashLong folds the long to an int as (int)(n ^ (n >>> 32)). For 5 that gives 5,
        // and for -1 it gives 0.
        hash = (53 * hash) + Internal.hashLong(
                getStartTime());
        hash = (37 * hash) + ENDTIME_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
                getEndTime());
        hash = (37 * hash) + DIMENSIONCONFIG_FIELD_NUMBER;
        hash = (53 * hash) + getDimensionConfig().hashCode();
        hash = (37 * hash) + QUERYDATABASE_FIELD_NUMBER;
        hash = (53 * hash) + getQueryDatabase().hashCode();
        hash = (37 * hash) + QUERYTABLE_FIELD_NUMBER;
        hash = (53 * hash) + getQueryTable().hashCode();
        hash = (37 * hash) + QUERYSQL_FIELD_NUMBER;
        hash = (53 * hash) + getQuerySql().hashCode();
        hash = (37 * hash) + ALGORITHMNAME_FIELD_NUMBER;
        hash = (53 * hash) + getAlgorithmName().hashCode();
        hash = (37 * hash) + ALGORITHMPARAMETER_FIELD_NUMBER;
        hash = (53 * hash) + getAlgorithmParameter().hashCode();
        // Unknown fields are mixed in last with factor 29, which keeps hashCode consistent with
        // equals, since equals also compares them.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * The ByteBuffer, ByteString and byte[] overloads report malformed input as
     * InvalidProtocolBufferException. PARSER.parseFrom also runs the isInitialized check, which
     * always passes for this type.
     */
    public static AlgorithmRequest parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AlgorithmRequest parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AlgorithmRequest parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AlgorithmRequest parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AlgorithmRequest parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AlgorithmRequest parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The stream overloads go through parseWithIOException, which rethrows a wrapped I/O failure
     * as the plain IOException underneath.
     */
    public static AlgorithmRequest parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static AlgorithmRequest parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can
     * follow one another on one stream. Returns null when the stream is already at its end.
     */
    public static AlgorithmRequest parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static AlgorithmRequest parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads from the current position of an existing coded stream, up to its end or its current
     * limit.
     */
    public static AlgorithmRequest parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static AlgorithmRequest parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // toBuilder on the default instance takes the shortcut that skips merging, giving a
        // builder with every field "" or 0.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(AlgorithmRequest prototype) {
        // Starts blank and copies the prototype's non-empty and non-zero fields plus its unknown
        // fields. This amounts to a full copy, because the skipped fields already equal the blank
        // defaults.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Skips mergeFrom for DEFAULT_INSTANCE, whose merge would return early and change nothing
        // anyway.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent passed here is notified through onChanged whenever this builder is edited as
        // part of an enclosing builder.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * <pre>
     * 请求入参
     * </pre>
     *
     * Protobuf type {@code grpc.algorithm.AlgorithmRequest}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:grpc.algorithm.AlgorithmRequest)
            AlgorithmRequestOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Returns the same descriptor as the message class, so reflection on the builder and
            // on the message agree on the fields.
            return AlgorithmServiceProto.internal_static_grpc_algorithm_AlgorithmRequest_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the same accessor table as the message, so setField by descriptor reaches the
            // builder's own fields.
            return AlgorithmServiceProto.internal_static_grpc_algorithm_AlgorithmRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AlgorithmRequest.class, AlgorithmRequest.Builder.class);
        }

        private Builder() {
            // The field initialisers below already set every string to "" and every long to 0, so
            // a new builder matches DEFAULT_INSTANCE.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            if (AlgorithmRequest.alwaysUseFieldBuilders) {
            }
        }
        @Override
        public Builder clear() {
            // super.clear drops the unknown fields, and the lines after it reset all ten fields to
            // the values DEFAULT_INSTANCE holds.
            super.clear();
            alertId_ = "";

            algorithmAnalysisId_ = "";

            startTime_ = 0L;

            endTime_ = 0L;

            dimensionConfig_ = "";

            queryDatabase_ = "";

            queryTable_ = "";

            querySql_ = "";

            algorithmName_ = "";

            algorithmParameter_ = "";

            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return AlgorithmServiceProto.internal_static_grpc_algorithm_AlgorithmRequest_descriptor;
        }

        @Override
        public AlgorithmRequest getDefaultInstanceForType() {
            return AlgorithmRequest.getDefaultInstance();
        }

        @Override
        public AlgorithmRequest build() {
            // isInitialized is always true for this type, so build never throws here and behaves
            // like buildPartial.
            AlgorithmRequest result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public AlgorithmRequest buildPartial() {
            // The builder's Object references are copied as they stand, so a field the builder
            // last held as a ByteString arrives in the message in that form. Later setter calls on
            // this builder do not touch the result.
            AlgorithmRequest result = new AlgorithmRequest(this);
            result.alertId_ = alertId_;
            result.algorithmAnalysisId_ = algorithmAnalysisId_;
            result.startTime_ = startTime_;
            result.endTime_ = endTime_;
            result.dimensionConfig_ = dimensionConfig_;
            result.queryDatabase_ = queryDatabase_;
            result.queryTable_ = queryTable_;
            result.querySql_ = querySql_;
            result.algorithmName_ = algorithmName_;
            result.algorithmParameter_ = algorithmParameter_;
            // onBuilt marks the builder clean, so the next edit notifies the parent again.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // Narrows the base class copy to Builder for chaining.
            return (Builder) super.clone();
        }
        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // This and the reflective methods below delegate to the base class and only cast the
            // result back to Builder.
            return (Builder) super.setField(field, value);
        }
        @Override
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return (Builder) super.clearField(field);
        }
        @Override
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return (Builder) super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return (Builder) super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.addRepeatedField(field, value);
        }
        @Override
        public Builder mergeFrom(Message other) {
            // A message of this type takes the field-by-field merge below. Any other Message goes
            // through descriptor-based merging in the base class.
            if (other instanceof AlgorithmRequest) {
                return mergeFrom((AlgorithmRequest)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(AlgorithmRequest other) {
            // Identity check against the shared default: merging it would change nothing, so the
            // method returns early without calling onChanged.
            if (other == AlgorithmRequest.getDefaultInstance()) {
                return this;
            }
            // Only non-empty strings and non-zero times overwrite, so a merge never clears a
            // field. For example, with startTime 5 here and 0 in other, startTime stays 5; with 7
            // in other, it becomes 7.
            if (!other.getAlertId().isEmpty()) {
                // The raw Object is copied whether it is a String or a ByteString, so no
                // conversion happens.
                alertId_ = other.alertId_;
                onChanged();
            }
            if (!other.getAlgorithmAnalysisId().isEmpty()) {
                algorithmAnalysisId_ = other.algorithmAnalysisId_;
                onChanged();
            }
            if (other.getStartTime() != 0L) {
                // Goes through the setter, which calls onChanged itself.
                setStartTime(other.getStartTime());
            }
            if (other.getEndTime() != 0L) {
                setEndTime(other.getEndTime());
            }
            if (!other.getDimensionConfig().isEmpty()) {
                dimensionConfig_ = other.dimensionConfig_;
                onChanged();
            }
            if (!other.getQueryDatabase().isEmpty()) {
                queryDatabase_ = other.queryDatabase_;
                onChanged();
            }
            if (!other.getQueryTable().isEmpty()) {
                queryTable_ = other.queryTable_;
                onChanged();
            }
            if (!other.getQuerySql().isEmpty()) {
                querySql_ = other.querySql_;
                onChanged();
            }
            if (!other.getAlgorithmName().isEmpty()) {
                algorithmName_ = other.algorithmName_;
                onChanged();
            }
            if (!other.getAlgorithmParameter().isEmpty()) {
                algorithmParameter_ = other.algorithmParameter_;
                onChanged();
            }
            // Merges the other message's unknown fields into the builder's set rather than
            // replacing it.
            this.mergeUnknownFields(other.unknownFields);
            // Called even when none of the checks above changed a field.
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field is required, so a builder is always ready to build.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Stays null if the parser throws before it constructs anything, and the finally block
            // then has nothing to merge.
            AlgorithmRequest parsedMessage = null;
            try {
                // parsePartialFrom skips the initialization check, and this method merges whatever
                // was decoded.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The message attached by the parsing constructor holds the fields that were read
                // before the error.
                parsedMessage = (AlgorithmRequest) e.getUnfinishedMessage();
                // If the failure wrapped an IOException, that original exception is rethrown;
                // otherwise the parse exception itself is.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    // Runs before any exception leaves, so the builder keeps the partial data even
                    // though the caller sees an error.
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Starts as "" and, like the message field, holds a String or a ByteString depending on
         * the last setter or getter used.
         */
        private Object alertId_ = "";
        /**
         * <pre>
         * 告警ID
         * </pre>
         *
         * <code>string alertId = 1;</code>
         */
        public String getAlertId() {
            // Performs the same lazy decode as the message getter, with the type test written the
            // other way round.
            Object ref = alertId_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                alertId_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * 告警ID
         * </pre>
         *
         * <code>string alertId = 1;</code>
         */
        public com.google.protobuf.ByteString
        getAlertIdBytes() {
            // Encodes and caches the bytes. A later setAlertId replaces either form.
            Object ref = alertId_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                alertId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * 告警ID
         * </pre>
         *
         * <code>string alertId = 1;</code>
         */
        public Builder setAlertId(
                String value) {
            // null is rejected with NullPointerException. An empty string is accepted and makes
            // the field disappear from the output.
            if (value == null) {
                throw new NullPointerException();
            }

            alertId_ = value;
            // onChanged tells a parent builder, if there is one, that this builder has been
            // edited.
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 告警ID
         * </pre>
         *
         * <code>string alertId = 1;</code>
         */
        public Builder clearAlertId() {

            // Resets the field to the default instance's value, which is "".
            alertId_ = getDefaultInstance().getAlertId();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 告警ID
         * </pre>
         *
         * <code>string alertId = 1;</code>
         */
        public Builder setAlertIdBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Bytes passed in must be valid UTF-8; checkByteStringIsUtf8 throws
            // IllegalArgumentException otherwise. This matches the rule the parser enforces with
            // readStringRequireUtf8.
            checkByteStringIsUtf8(value);

            alertId_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder copy of field 2, starting empty.
         */
        private Object algorithmAnalysisId_ = "";
        /**
         * <pre>
         * 分析任务ID
         * </pre>
         *
         * <code>string algorithmAnalysisId = 2;</code>
         */
        public String getAlgorithmAnalysisId() {
            // Decodes stored bytes once and keeps the String.
            Object ref = algorithmAnalysisId_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                algorithmAnalysisId_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * 分析任务ID
         * </pre>
         *
         * <code>string algorithmAnalysisId = 2;</code>
         */
        public com.google.protobuf.ByteString
        getAlgorithmAnalysisIdBytes() {
            // Encodes a stored String once and keeps the bytes.
            Object ref = algorithmAnalysisId_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                algorithmAnalysisId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * 分析任务ID
         * </pre>
         *
         * <code>string algorithmAnalysisId = 2;</code>
         */
        public Builder setAlgorithmAnalysisId(
                String value) {
            // null is refused, while "" is allowed and means the field is not written.
            if (value == null) {
                throw new NullPointerException();
            }

            algorithmAnalysisId_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 分析任务ID
         * </pre>
         *
         * <code>string algorithmAnalysisId = 2;</code>
         */
        public Builder clearAlgorithmAnalysisId() {

            // Restores the default "" taken from DEFAULT_INSTANCE.
            algorithmAnalysisId_ = getDefaultInstance().getAlgorithmAnalysisId();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 分析任务ID
         * </pre>
         *
         * <code>string algorithmAnalysisId = 2;</code>
         */
        public Builder setAlgorithmAnalysisIdBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects bytes that are not valid UTF-8 before storing them.
            checkByteStringIsUtf8(value);

            algorithmAnalysisId_ = value;
            onChanged();
            return this;
        }

        /**
         * Starts at 0, the value that writeTo leaves out.
         */
        private long startTime_ ;
        /**
         * <pre>
         * 开始时间
         * </pre>
         *
         * <code>int64 startTime = 3;</code>
         */
        public long getStartTime() {
            return startTime_;
        }
        /**
         * <pre>
         * 开始时间
         * </pre>
         *
         * <code>int64 startTime = 3;</code>
         */
        public Builder setStartTime(long value) {

            // Any long is accepted. A negative value encodes in ten bytes, and 0 makes the field
            // vanish from the output.
            startTime_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 开始时间
         * </pre>
         *
         * <code>int64 startTime = 3;</code>
         */
        public Builder clearStartTime() {

            // Clearing to 0 has the same effect on the wire as never setting the field.
            startTime_ = 0L;
            onChanged();
            return this;
        }

        /**
         * Starts at 0 like startTime_.
         */
        private long endTime_ ;
        /**
         * <pre>
         * 结束时间
         * </pre>
         *
         * <code>int64 endTime = 4;</code>
         */
        public long getEndTime() {
            return endTime_;
        }
        /**
         * <pre>
         * 结束时间
         * </pre>
         *
         * <code>int64 endTime = 4;</code>
         */
        public Builder setEndTime(long value) {

            // Set independently of startTime_, with no check of end against start.
            endTime_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 结束时间
         * </pre>
         *
         * <code>int64 endTime = 4;</code>
         */
        public Builder clearEndTime() {

            // Back to 0, so the field is omitted again.
            endTime_ = 0L;
            onChanged();
            return this;
        }

        /**
         * Builder copy of field 5, starting empty.
         */
        private Object dimensionConfig_ = "";
        /**
         * <pre>
         * 维度信息
         * </pre>
         *
         * <code>string dimensionConfig = 5;</code>
         */
        public String getDimensionConfig() {
            // Same decode-and-cache step as the other string getters.
            Object ref = dimensionConfig_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                dimensionConfig_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * 维度信息
         * </pre>
         *
         * <code>string dimensionConfig = 5;</code>
         */
        public com.google.protobuf.ByteString
        getDimensionConfigBytes() {
            // Same encode-and-cache step, leaving the bytes stored.
            Object ref = dimensionConfig_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                dimensionConfig_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * 维度信息
         * </pre>
         *
         * <code>string dimensionConfig = 5;</code>
         */
        public Builder setDimensionConfig(
                String value) {
            // null raises NullPointerException before any state changes.
            if (value == null) {
                throw new NullPointerException();
            }

            dimensionConfig_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 维度信息
         * </pre>
         *
         * <code>string dimensionConfig = 5;</code>
         */
        public Builder clearDimensionConfig() {

            // Restores "" from DEFAULT_INSTANCE.
            dimensionConfig_ = getDefaultInstance().getDimensionConfig();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 维度信息
         * </pre>
         *
         * <code>string dimensionConfig = 5;</code>
         */
        public Builder setDimensionConfigBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Refuses invalid UTF-8 so the value can later be read back as a String.
            checkByteStringIsUtf8(value);

            dimensionConfig_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder copy of field 6, starting empty.
         */
        private Object queryDatabase_ = "";
        /**
         * <pre>
         * 数据库名称
         * </pre>
         *
         * <code>string queryDatabase = 6;</code>
         */
        public String getQueryDatabase() {
            // Converts stored bytes to a String and keeps it.
            Object ref = queryDatabase_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                queryDatabase_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * 数据库名称
         * </pre>
         *
         * <code>string queryDatabase = 6;</code>
         */
        public com.google.protobuf.ByteString
        getQueryDatabaseBytes() {
            // Converts a stored String to bytes and keeps them.
            Object ref = queryDatabase_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                queryDatabase_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * 数据库名称
         * </pre>
         *
         * <code>string queryDatabase = 6;</code>
         */
        public Builder setQueryDatabase(
                String value) {
            // Stores the String as given after the null check.
            if (value == null) {
                throw new NullPointerException();
            }

            queryDatabase_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 数据库名称
         * </pre>
         *
         * <code>string queryDatabase = 6;</code>
         */
        public Builder clearQueryDatabase() {

            // Resets to the default "".
            queryDatabase_ = getDefaultInstance().getQueryDatabase();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 数据库名称
         * </pre>
         *
         * <code>string queryDatabase = 6;</code>
         */
        public Builder setQueryDatabaseBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Checks the bytes are UTF-8 before accepting them.
            checkByteStringIsUtf8(value);

            queryDatabase_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder copy of field 7, starting empty.
         */
        private Object queryTable_ = "";
        /**
         * <pre>
         * 数据表名称
         * </pre>
         *
         * <code>string queryTable = 7;</code>
         */
        public String getQueryTable() {
            // Lazily decodes and caches the String.
            Object ref = queryTable_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                queryTable_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * 数据表名称
         * </pre>
         *
         * <code>string queryTable = 7;</code>
         */
        public com.google.protobuf.ByteString
        getQueryTableBytes() {
            // Lazily encodes and caches the bytes.
            Object ref = queryTable_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                queryTable_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * 数据表名称
         * </pre>
         *
         * <code>string queryTable = 7;</code>
         */
        public Builder setQueryTable(
                String value) {
            // Only null is refused; content is not otherwise checked.
            if (value == null) {
                throw new NullPointerException();
            }

            queryTable_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 数据表名称
         * </pre>
         *
         * <code>string queryTable = 7;</code>
         */
        public Builder clearQueryTable() {

            // Resets to the default "".
            queryTable_ = getDefaultInstance().getQueryTable();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 数据表名称
         * </pre>
         *
         * <code>string queryTable = 7;</code>
         */
        public Builder setQueryTableBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Refuses invalid UTF-8 in the bytes.
            checkByteStringIsUtf8(value);

            queryTable_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder copy of field 8, starting empty.
         */
        private Object querySql_ = "";
        /**
         * <pre>
         * 查询数据sql语句
         * </pre>
         *
         * <code>string querySql = 8;</code>
         */
        public String getQuerySql() {
            // Decodes and caches the String.
            Object ref = querySql_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                querySql_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * 查询数据sql语句
         * </pre>
         *
         * <code>string querySql = 8;</code>
         */
        public com.google.protobuf.ByteString
        getQuerySqlBytes() {
            // Encodes and caches the bytes.
            Object ref = querySql_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                querySql_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * 查询数据sql语句
         * </pre>
         *
         * <code>string querySql = 8;</code>
         */
        public Builder setQuerySql(
                String value) {
            // Stores the SQL text unchanged after the null check.
            if (value == null) {
                throw new NullPointerException();
            }

            querySql_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 查询数据sql语句
         * </pre>
         *
         * <code>string querySql = 8;</code>
         */
        public Builder clearQuerySql() {

            // Resets to the default "".
            querySql_ = getDefaultInstance().getQuerySql();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 查询数据sql语句
         * </pre>
         *
         * <code>string querySql = 8;</code>
         */
        public Builder setQuerySqlBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Refuses invalid UTF-8 before storing the bytes.
            checkByteStringIsUtf8(value);

            querySql_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder copy of field 9, starting empty.
         */
        private Object algorithmName_ = "";
        /**
         * <pre>
         * 算法名称
         * </pre>
         *
         * <code>string algorithmName = 9;</code>
         */
        public String getAlgorithmName() {
            // Decodes and caches the String.
            Object ref = algorithmName_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                algorithmName_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * 算法名称
         * </pre>
         *
         * <code>string algorithmName = 9;</code>
         */
        public com.google.protobuf.ByteString
        getAlgorithmNameBytes() {
            // Encodes and caches the bytes.
            Object ref = algorithmName_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                algorithmName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * 算法名称
         * </pre>
         *
         * <code>string algorithmName = 9;</code>
         */
        public Builder setAlgorithmName(
                String value) {
            // Only null is refused.
            if (value == null) {
                throw new NullPointerException();
            }

            algorithmName_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 算法名称
         * </pre>
         *
         * <code>string algorithmName = 9;</code>
         */
        public Builder clearAlgorithmName() {

            // Resets to the default "".
            algorithmName_ = getDefaultInstance().getAlgorithmName();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 算法名称
         * </pre>
         *
         * <code>string algorithmName = 9;</code>
         */
        public Builder setAlgorithmNameBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Refuses invalid UTF-8.
            checkByteStringIsUtf8(value);

            algorithmName_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder copy of field 10, starting empty.
         */
        private Object algorithmParameter_ = "";
        /**
         * <pre>
         * 算法参数
         * </pre>
         *
         * <code>string algorithmParameter = 10;</code>
         */
        public String getAlgorithmParameter() {
            // Decodes and caches the String.
            Object ref = algorithmParameter_;
            if (!(ref instanceof String)) {
                com.google.protobuf.ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                algorithmParameter_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * 算法参数
         * </pre>
         *
         * <code>string algorithmParameter = 10;</code>
         */
        public com.google.protobuf.ByteString
        getAlgorithmParameterBytes() {
            // Encodes and caches the bytes.
            Object ref = algorithmParameter_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                algorithmParameter_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * 算法参数
         * </pre>
         *
         * <code>string algorithmParameter = 10;</code>
         */
        public Builder setAlgorithmParameter(
                String value) {
            // Stores the parameter text unchanged after the null check.
            if (value == null) {
                throw new NullPointerException();
            }

            algorithmParameter_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 算法参数
         * </pre>
         *
         * <code>string algorithmParameter = 10;</code>
         */
        public Builder clearAlgorithmParameter() {

            // Resets to the default "".
            algorithmParameter_ = getDefaultInstance().getAlgorithmParameter();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * 算法参数
         * </pre>
         *
         * <code>string algorithmParameter = 10;</code>
         */
        public Builder setAlgorithmParameterBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Refuses invalid UTF-8 in the parameter bytes.
            checkByteStringIsUtf8(value);

            algorithmParameter_ = value;
            onChanged();
            return this;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Replaces the whole unknown-field set; the base class does the work.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Folds the given set into the existing unknown fields instead of replacing them,
            // unlike setUnknownFields.
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:grpc.algorithm.AlgorithmRequest)
    }

    // @@protoc_insertion_point(class_scope:grpc.algorithm.AlgorithmRequest)
    private static final AlgorithmRequest DEFAULT_INSTANCE;
    static {
        // Created once at class load through the no-argument constructor, so it holds "" and 0 in
        // every field. toBuilder and Builder.mergeFrom compare against it by identity.
        DEFAULT_INSTANCE = new AlgorithmRequest();
    }

    public static AlgorithmRequest getDefaultInstance() {
        // Returns the same shared instance on every call. The builder's clear methods read their
        // default strings from it.
        return DEFAULT_INSTANCE;
    }

    private static final Parser<AlgorithmRequest>
            PARSER = new AbstractParser<AlgorithmRequest>() {
        @Override
        public AlgorithmRequest parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Builds through the parsing constructor. AbstractParser adds the initialization check
            // and the length-prefix handling on top of this.
            return new AlgorithmRequest(input, extensionRegistry);
        }
    };

    public static Parser<AlgorithmRequest> parser() {
        // Exposes the shared parser to code that needs a Parser object rather than a static
        // method.
        return PARSER;
    }

    @Override
    public Parser<AlgorithmRequest> getParserForType() {
        // Returns the same shared parser for calls made through a message instance.
        return PARSER;
    }

    @Override
    public AlgorithmRequest getDefaultInstanceForType() {
        // Returns the shared all-default instance for calls made through a message instance.
        return DEFAULT_INSTANCE;
    }

}
