/*
 * Decodes and re-encodes one Protocol Buffers lite message, Geom, which carries a GeomType plus
 * either node data (id, zigzag latitude and longitude, elevation) or segment data (start and end
 * node indexes, speed). The Geom constructor behind PARSER reads tags until the stream ends and
 * records each field it sees as a bit in bitField0_. getSerializedSize and writeTo then emit only
 * the flagged fields, in field-number order, followed by the raw unknown-field bytes kept from the
 * input. Builders are unsupported, so instances in this code come from PARSER, parseDelimitedFrom
 * or the shared default instance.
 */
package com.draradex.protobuf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import java.io.IOException;
import java.io.InputStream;

public final class DraradexProtobuf {
  private DraradexProtobuf() {
  }

  /**
   * The body is empty, so the registry is left unchanged.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }

  public interface GeomOrBuilder extends MessageLiteOrBuilder {
  }

  public static final class Geom extends GeneratedMessageLite implements GeomOrBuilder {
    private static final Geom defaultInstance;
    private final ByteString unknownFields;
    /**
     * parsePartialFrom builds a Geom without the presence check; AbstractParser's non-partial
     * entry points run isInitialized afterwards and reject a message without a type.
     */
    public static Parser PARSER = new AbstractParser() {
      @Override
      public final Object parsePartialFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return new Geom(codedInputStream, extensionRegistryLite);
      }
    };
    private byte memoizedIsInitialized;
    private int memoizedSerializedSize;
    /**
     * Presence flags, one per field: field n uses bit 1 << (n - 1). For example, nodeElevation_ is
     * field 5, so its flag is 16.
     */
    private int bitField0_;
    private GeomType type_;
    private long nodeId_;
    private long nodeLat_;
    private long nodeLon_;
    private int nodeElevation_;
    private int segmentStartNodeIndex_;
    private int segmentEndNodeIndex_;
    private int segmentSpeed_;

    private Geom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
      this.memoizedIsInitialized = -1;
      this.memoizedSerializedSize = -1;
      initFields();
      // Tags that are not understood are copied here, so re-serializing the message writes them
      // back out instead of dropping them.
      ByteString.Output unknownFieldsOutput = ByteString.newOutput();
      CodedOutputStream unknownFieldsCodedOutput = CodedOutputStream.newInstance(unknownFieldsOutput);
      try {
        boolean done = false;
        while (!done) {
          // A tag is (fieldNumber << 3) | wireType. For example, field 3 with varint wire type 0
          // gives 24. readTag returns 0 at end of input, which ends the loop.
          int tag = codedInputStream.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8:
              // If the number is not a GeomType, it is stored as an unknown field. type_ then
              // keeps its NODE default and hasType() stays false, so isInitialized() fails for
              // this message.
              int rawValue = codedInputStream.readEnum();
              GeomType value = GeomType.valueOf(rawValue);
              if (value == null) {
                // Unknown enum values are kept as unknown fields
                unknownFieldsCodedOutput.writeRawVarint32(tag);
                unknownFieldsCodedOutput.writeRawVarint32(rawValue);
                break;
              } else {
                this.bitField0_ |= 1;
                this.type_ = value;
                break;
              }
            case 16:
              this.bitField0_ |= 2;
              this.nodeId_ = codedInputStream.readUInt64();
              break;
            case 24:
              this.bitField0_ |= 4;
              // readSInt64 undoes zigzag encoding, so small negative coordinates stay short on the
              // wire; -1 arrives as varint 1.
              this.nodeLat_ = codedInputStream.readSInt64();
              break;
            case 32:
              this.bitField0_ |= 8;
              this.nodeLon_ = codedInputStream.readSInt64();
              break;
            case 40:
              this.bitField0_ |= 16;
              this.nodeElevation_ = codedInputStream.readInt32();
              break;
            case 48:
              this.bitField0_ |= 32;
              this.segmentStartNodeIndex_ = codedInputStream.readUInt32();
              break;
            case 56:
              this.bitField0_ |= 64;
              this.segmentEndNodeIndex_ = codedInputStream.readUInt32();
              break;
            case 64:
              this.bitField0_ |= 128;
              this.segmentSpeed_ = codedInputStream.readInt32();
              break;
            default:
              // parseUnknownField returns false on an end-group tag, which ends this message's
              // parse the same way tag 0 does.
              if (parseUnknownField(codedInputStream, unknownFieldsCodedOutput, extensionRegistryLite, tag)) {
                break;
              } else {
                done = true;
                break;
              }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly filled message to the exception, so callers can inspect what was
        // read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
      } finally {
        try {
          unknownFieldsCodedOutput.flush();
        } catch (IOException e) {
        } finally {
          // unknownFields is final and is assigned here on every path, including after an
          // exception, so the partial message attached above still has its unknown bytes.
          this.unknownFields = unknownFieldsOutput.toByteString();
        }
        makeExtensionsImmutable();
      }
    }

    private Geom(boolean noInit) {
      this.memoizedIsInitialized = -1;
      this.memoizedSerializedSize = -1;
      this.unknownFields = ByteString.EMPTY;
    }

    @Override
    public final Geom getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public final Parser getParserForType() {
      return PARSER;
    }

    @Override
    public final MessageLite.Builder newBuilderForType() {
      // There are no builders, so a message cannot be built or changed from Java code and has to
      // come from parsing.
      throw new UnsupportedOperationException();
    }

    @Override
    public final MessageLite.Builder toBuilder() {
      throw new UnsupportedOperationException();
    }

    /**
     * The stream must hold a varint length prefix before the message bytes; AbstractParser returns
     * null if the stream is already at its end.
     */
    public static Geom parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
      return (Geom) PARSER.parseDelimitedFrom(inputStream);
    }

    public final boolean hasType() {
      return (this.bitField0_ & 1) == 1;
    }

    /**
     * Returns NODE, the initFields default, when hasType() is false, so check hasType() to tell a
     * missing type from an explicit NODE. The other getters likewise return 0 when their field was
     * absent.
     */
    public final GeomType getType() {
      return this.type_;
    }

    public final long getNodeId() {
      return this.nodeId_;
    }

    public final long getNodeLat() {
      return this.nodeLat_;
    }

    public final long getNodeLon() {
      return this.nodeLon_;
    }

    public final int getNodeElevation() {
      return this.nodeElevation_;
    }

    public final int getSegmentStartNodeIndex() {
      return this.segmentStartNodeIndex_;
    }

    public final int getSegmentEndNodeIndex() {
      return this.segmentEndNodeIndex_;
    }

    public final int getSegmentSpeed() {
      return this.segmentSpeed_;
    }

    private void initFields() {
      this.type_ = GeomType.NODE;
      this.nodeId_ = 0L;
      this.nodeLat_ = 0L;
      this.nodeLon_ = 0L;
      this.nodeElevation_ = 0;
      this.segmentStartNodeIndex_ = 0;
      this.segmentEndNodeIndex_ = 0;
      this.segmentSpeed_ = 0;
    }

    @Override
    public final boolean isInitialized() {
      // Cache states: -1 not yet checked, 0 checked and missing type, 1 checked and valid. Fields
      // never change after construction, so the first answer is reused.
      byte memoized = this.memoizedIsInitialized;
      if (memoized != 1) {
        if (memoized != 0) {
          // type is the only field that must be present; every other field is optional.
          if (hasType()) {
            this.memoizedIsInitialized = 1;
            return true;
          }
          this.memoizedIsInitialized = 0;
          return false;
        }
        return false;
      }
      return true;
    }

    @Override
    public final void writeTo(CodedOutputStream codedOutputStream) throws IOException {
      // Fills memoizedSerializedSize before writing. The write order below must match the size sum
      // in getSerializedSize.
      getSerializedSize();
      if ((this.bitField0_ & 1) == 1) {
        codedOutputStream.writeEnum(1, this.type_.getNumber());
      }
      if ((this.bitField0_ & 2) == 2) {
        codedOutputStream.writeUInt64(2, this.nodeId_);
      }
      if ((this.bitField0_ & 4) == 4) {
        codedOutputStream.writeSInt64(3, this.nodeLat_);
      }
      if ((this.bitField0_ & 8) == 8) {
        codedOutputStream.writeSInt64(4, this.nodeLon_);
      }
      if ((this.bitField0_ & 16) == 16) {
        // writeInt32 sign-extends negative values, so a negative elevation or speed takes ten
        // varint bytes, while 100 takes one.
        codedOutputStream.writeInt32(5, this.nodeElevation_);
      }
      if ((this.bitField0_ & 32) == 32) {
        codedOutputStream.writeUInt32(6, this.segmentStartNodeIndex_);
      }
      if ((this.bitField0_ & 64) == 64) {
        codedOutputStream.writeUInt32(7, this.segmentEndNodeIndex_);
      }
      if ((this.bitField0_ & 128) == 128) {
        codedOutputStream.writeInt32(8, this.segmentSpeed_);
      }
      // Unknown fields always go last, after all known fields, whatever their position in the
      // input.
      codedOutputStream.writeRawBytes(this.unknownFields);
    }

    @Override
    public final int getSerializedSize() {
      int size = this.memoizedSerializedSize;
      // -1 means not yet computed. This relies on the message being immutable after construction.
      if (size != -1) {
        return size;
      }
      size = 0;
      if ((this.bitField0_ & 1) == 1) {
        // For example, SEGMENT is 2 bytes: a one-byte tag 8 and a one-byte varint 1.
        size += CodedOutputStream.computeEnumSize(1, this.type_.getNumber());
      }
      if ((this.bitField0_ & 2) == 2) {
        size += CodedOutputStream.computeUInt64Size(2, this.nodeId_);
      }
      if ((this.bitField0_ & 4) == 4) {
        size += CodedOutputStream.computeSInt64Size(3, this.nodeLat_);
      }
      if ((this.bitField0_ & 8) == 8) {
        size += CodedOutputStream.computeSInt64Size(4, this.nodeLon_);
      }
      if ((this.bitField0_ & 16) == 16) {
        size += CodedOutputStream.computeInt32Size(5, this.nodeElevation_);
      }
      if ((this.bitField0_ & 32) == 32) {
        size += CodedOutputStream.computeUInt32Size(6, this.segmentStartNodeIndex_);
      }
      if ((this.bitField0_ & 64) == 64) {
        size += CodedOutputStream.computeUInt32Size(7, this.segmentEndNodeIndex_);
      }
      if ((this.bitField0_ & 128) == 128) {
        size += CodedOutputStream.computeInt32Size(8, this.segmentSpeed_);
      }
      // Adds the unknown bytes kept during parsing, so the size matches what writeTo emits.
      size += this.unknownFields.size();
      this.memoizedSerializedSize = size;
      return size;
    }

    public enum GeomType implements Internal.EnumLite {
      NODE(0, 0),
      SEGMENT(1, 1);
      
      private static Internal.EnumLiteMap internalValueMap = new Internal.EnumLiteMap() {
        @Override
        public final GeomType findValueByNumber(int number) {
          // Unknown numbers map to null here as well, matching valueOf.
          return GeomType.valueOf(number);
        }
      };
      private final int value;

      @Override
      public final int getNumber() {
        return this.value;
      }

      /**
       * Returns null for any number other than 0 or 1; the parsing constructor relies on this to
       * detect unknown values.
       */
      public static GeomType valueOf(int number) {
        switch (number) {
          case 0:
            return NODE;
          case 1:
            return SEGMENT;
          default:
            return null;
        }
      }

      /**
       * index is not stored; only value is returned by getNumber().
       */
      GeomType(int index, int value) {
        this.value = value;
      }
    }

    static {
      // The noInit constructor skips parsing and leaves bitField0_ at 0. After initFields, the
      // default instance reports every field as absent and its isInitialized() returns false.
      defaultInstance = new Geom(true);
      defaultInstance.initFields();
    }
  }
}
