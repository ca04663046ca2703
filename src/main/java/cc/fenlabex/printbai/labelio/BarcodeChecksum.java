/*
 * Computes and applies the modulo-10 check digit of numeric barcodes through computeCheckDigit.
 * addCheckDigit and toBarcodeBody both verify a 13-digit code or extend a 12-digit one;
 * toBarcodeBody then drops the first five characters. padToEven appends one digit to odd-length
 * strings.
 */
package cc.fenlabex.printbai.labelio;

public class BarcodeChecksum {
    /**
     * 13位或者12位组建完整的13位条形码
     */
    public static String addCheckDigit(String code){
        String checkDigit;
        String newCode = code;
        // For 13 characters, the last digit is checked against the recomputed one. On a mismatch
        // it is replaced; on a match the code is returned unchanged.
        if(code.length() == 13){
            checkDigit = computeCheckDigit(newCode);
            if(checkDigit.charAt(0) == newCode.charAt(12)){
                return newCode;
            }else {
                newCode = newCode.substring(0,12);
            }
        }else if(code.length() == 12){
            checkDigit = computeCheckDigit(newCode);
        }else {
            return newCode;
        }
        newCode = newCode.concat(checkDigit);
        return newCode;
    }

    public static String padToEven(String code){
        int length = code.length();
        boolean isOdd = (length % 2 != 0);
        if(isOdd){
            code = code.concat(computeCheckDigit(code));
        }
        return code;
    }

    /**
     * 13位或者12位组建完整的13位条形码
     * @return 前5位截取后的数字,共八位,用来绘图
     */
    public static String toBarcodeBody(String code){
        String checkDigit;
        String newCode = code;
        if(code.length() == 13){
            checkDigit = computeCheckDigit(newCode);
            if(checkDigit.charAt(0) != newCode.charAt(12)){
                newCode = newCode.substring(0,12);
                newCode = newCode.concat(checkDigit);
            }
        }else if(code.length() == 12){
            checkDigit = computeCheckDigit(newCode);
            newCode = newCode.concat(checkDigit);
        }
        // A 13-digit result leaves 8 characters. A string shorter than 5 characters makes
        // substring throw.
        newCode = newCode.substring(5);
        return newCode;
    }

    /**
     * @param code 不带计算位的条形码
     * @return 校验位
     */
    public static String computeCheckDigit(String code){
        int n = code.length();
        int sum1 = 0,sum2 = 0,sum = 0;
        // Characters are read in pairs: even indexes weigh 1 and odd indexes weigh 3. With an odd
        // length the last character is never read, which is why a full 13-digit code yields the
        // digit for its first 12. Example: for 123456789012, sum1 is 26 and sum2 is 22, so sum is
        // 26 + 66 = 92 and the check digit is 10 - 2 = 8.
        for(int i = 0; i < n - 1;i += 2){
            sum1 += code.charAt(i) - 48;
            sum2 += code.charAt(i + 1) - 48;
        }
        sum = sum1 + sum2 * 3;
        // A sum that is a multiple of 10 gives 10 here, which is turned into 0 below.
        int checksum = 10 - (sum % 10);
        return String.valueOf(checksum == 10 ? 0 : checksum);
    }
}
