package app.webview;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

// Enum values are tagged 129..133 and sent as their integer code.
public class EnumMessageCodec extends StandardMessageCodec {
    @Override
    public Object readValueOfType(byte b, ByteBuffer byteBuffer) {
        Intrinsics.checkNotNullParameter(byteBuffer, "buffer");
        // The tag byte arrives signed, so -127 through -123 are the tags 129 through 133 written
        // by writeValue.
        if (b == -127) {
            Long l = (Long) readValue(byteBuffer);
            if (l != null) {
                // The code is read as a Long and narrowed to int before matching. A null or
                // unmatched code makes readValueOfType return null instead of throwing.
                int longValue = (int) l.longValue();
                for (FileChooserMode fileChooserMode : FileChooserMode.values()) {
                    if (fileChooserMode.code == longValue) {
                        return fileChooserMode;
                    }
                }
            }
        } else if (b == -126) {
            Long l2 = (Long) readValue(byteBuffer);
            if (l2 != null) {
                int longValue2 = (int) l2.longValue();
                for (ConsoleMessageLevel consoleMessageLevel : ConsoleMessageLevel.values()) {
                    if (consoleMessageLevel.code == longValue2) {
                        return consoleMessageLevel;
                    }
                }
            }
        } else if (b == -125) {
            Long l3 = (Long) readValue(byteBuffer);
            if (l3 != null) {
                int longValue3 = (int) l3.longValue();
                for (PermissionKind permissionKind : PermissionKind.values()) {
                    if (permissionKind.code == longValue3) {
                        return permissionKind;
                    }
                }
            }
        } else if (b == -124) {
            Long l4 = (Long) readValue(byteBuffer);
            if (l4 != null) {
                int longValue4 = (int) l4.longValue();
                for (NavigationType navigationType : NavigationType.values()) {
                    if (navigationType.code == longValue4) {
                        return navigationType;
                    }
                }
            }
        } else if (b != -123) {
            // Any other tag falls through to the base codec, so tags outside 129..133 keep their
            // standard meaning.
            return super.readValueOfType(b, byteBuffer);
        } else {
            Long l5 = (Long) readValue(byteBuffer);
            if (l5 != null) {
                int longValue5 = (int) l5.longValue();
                for (ResourceErrorKind resourceErrorKind : ResourceErrorKind.values()) {
                    if (resourceErrorKind.code == longValue5) {
                        return resourceErrorKind;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void writeValue(ByteArrayOutputStream messageWriter, Object obj) {
        if (obj instanceof FileChooserMode) {
            // These tag numbers must match the signed values tested in readValueOfType. Changing only one side
            // makes values decode as the wrong enum or as null.
            messageWriter.write(129);
            // Writing the code as a Long calls writeValue again, which takes the fallback branch and lets
            // the base codec encode the number.
            writeValue(messageWriter, Long.valueOf((long) ((FileChooserMode) obj).code));
        } else if (obj instanceof ConsoleMessageLevel) {
            messageWriter.write(130);
            writeValue(messageWriter, Long.valueOf((long) ((ConsoleMessageLevel) obj).code));
        } else if (obj instanceof PermissionKind) {
            messageWriter.write(131);
            writeValue(messageWriter, Long.valueOf((long) ((PermissionKind) obj).code));
        } else if (obj instanceof NavigationType) {
            messageWriter.write(132);
            writeValue(messageWriter, Long.valueOf((long) ((NavigationType) obj).code));
        } else if (obj instanceof ResourceErrorKind) {
            messageWriter.write(133);
            writeValue(messageWriter, Long.valueOf((long) ((ResourceErrorKind) obj).code));
        } else {
            super.writeValue(messageWriter, obj);
        }
    }
}
