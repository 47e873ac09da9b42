package app.webview;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

// Enum values are tagged 129..133 and sent as their integer code.
public class EnumMessageCodec extends StandardMessageCodec {
    @Override
    public Object readValueOfType(byte type, ByteBuffer byteBuffer) {
        Intrinsics.checkNotNullParameter(byteBuffer, "buffer");
        // The tag byte arrives signed, so -127 through -123 are the tags 129 through 133 written
        // by writeValue.
        if (type == -127) {
            Long value = (Long) readValue(byteBuffer);
            if (value != null) {
                // The code is read as a Long and narrowed to int before matching. A null or
                // unmatched code makes readValueOfType return null instead of throwing.
                int code = (int) value.longValue();
                for (FileChooserMode fileChooserMode : FileChooserMode.values()) {
                    if (fileChooserMode.code == code) {
                        return fileChooserMode;
                    }
                }
            }
        } else if (type == -126) {
            Long value = (Long) readValue(byteBuffer);
            if (value != null) {
                int code = (int) value.longValue();
                for (ConsoleMessageLevel consoleMessageLevel : ConsoleMessageLevel.values()) {
                    if (consoleMessageLevel.code == code) {
                        return consoleMessageLevel;
                    }
                }
            }
        } else if (type == -125) {
            Long value = (Long) readValue(byteBuffer);
            if (value != null) {
                int code = (int) value.longValue();
                for (PermissionKind permissionKind : PermissionKind.values()) {
                    if (permissionKind.code == code) {
                        return permissionKind;
                    }
                }
            }
        } else if (type == -124) {
            Long value = (Long) readValue(byteBuffer);
            if (value != null) {
                int code = (int) value.longValue();
                for (NavigationType navigationType : NavigationType.values()) {
                    if (navigationType.code == code) {
                        return navigationType;
                    }
                }
            }
        } else if (type != -123) {
            // Any other tag falls through to the base codec, so tags outside 129..133 keep their
            // standard meaning.
            return super.readValueOfType(type, byteBuffer);
        } else {
            Long value = (Long) readValue(byteBuffer);
            if (value != null) {
                int code = (int) value.longValue();
                for (ResourceErrorKind resourceErrorKind : ResourceErrorKind.values()) {
                    if (resourceErrorKind.code == code) {
                        return resourceErrorKind;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void writeValue(ByteArrayOutputStream stream, Object obj) {
        if (obj instanceof FileChooserMode) {
            // These tag numbers must match the signed values tested in readValueOfType. Changing only one side
            // makes values decode as the wrong enum or as null.
            stream.write(129);
            // Writing the code as a Long calls writeValue again, which takes the fallback branch and lets
            // the base codec encode the number.
            writeValue(stream, Long.valueOf(((FileChooserMode) obj).code));
        } else if (obj instanceof ConsoleMessageLevel) {
            stream.write(130);
            writeValue(stream, Long.valueOf(((ConsoleMessageLevel) obj).code));
        } else if (obj instanceof PermissionKind) {
            stream.write(131);
            writeValue(stream, Long.valueOf(((PermissionKind) obj).code));
        } else if (obj instanceof NavigationType) {
            stream.write(132);
            writeValue(stream, Long.valueOf(((NavigationType) obj).code));
        } else if (obj instanceof ResourceErrorKind) {
            stream.write(133);
            writeValue(stream, Long.valueOf(((ResourceErrorKind) obj).code));
        } else {
            super.writeValue(stream, obj);
        }
    }
}
