/*
 * Declares the callback that reports progress through a sequence of checks, plus two enums that
 * pair each status and step with an integer code. Each enum converts both ways: getCode and toCode
 * return the stored code, and fromCode maps an integer back to a constant, falling back to ERROR
 * for any code it does not know.
 */
package com.calbelix.libagent.testagent;

public interface TestListener {

    /**
     * Callback function triggered by test item change</br>
     *
     * @param step   Check item
     * @param status Check status
     * @param error  Error text
     */
    void onStepChanged(Step step, Status status, String error);

    /**
     * Check status</br>
     * -1: Error, 0: Doing, 1: Failed, 2: Success
     */
    public static enum Status {

        /**
         * Codes run from -1 to 2, and ERROR doubles as fromCode's answer for unknown codes.
         */
        ERROR(-1), DOING(0), FAILED(1), SUCCESS(2);

        private int code = 0;

        private Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Gives the same value as getCode for every constant, with ERROR reaching -1 through the
         * default branch; a null argument throws NullPointerException from the switch.
         */
        public static int toCode(Status s) {
            int code = -1;

            switch (s) {
                case DOING:
                    code = 0;
                    break;
                case FAILED:
                    code = 1;
                    break;
                case SUCCESS:
                    code = 2;
                    break;
                default:
                    break;
            }

            return code;
        }

        /**
         * Example: fromCode(2) returns SUCCESS, while fromCode(5) or fromCode(-1) returns ERROR.
         */
        public static Status fromCode(int c) {
            Status s = ERROR;

            switch (c) {
                case 0:
                    s = DOING;
                    break;
                case 1:
                    s = FAILED;
                    break;
                case 2:
                    s = SUCCESS;
                    break;
                default:
                    break;
            }

            return s;
        }
    }

    /**
     * Check item</br>
     */
    public static enum Step {

        /**
         * No step is given code 2, so the codes run -1, 0, 1 and then 3 through 8.
         */
        ERROR(-1),
        CHECK_NETWORK_CONNECTIVITY(0),
        CHECK_SERVER_CONNECTIVITY(1),
        LOAD_SERVER_CONFIG(3),
        CHECK_LAST_VERSION(4),
        FIND_BEST_INTERFACE(5),
        USER_LOGIN(6),
        USER_LOGOUT(7),
        TEST_REPORT(8);

        private int code = 0;

        private Step(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Matches getCode for every constant; a constant added to the enum without a case here
         * would map to -1.
         */
        public static int toCode(Step s) {
            int code = -1;

            switch (s) {
                case CHECK_NETWORK_CONNECTIVITY:
                    code = 0;
                    break;
                case CHECK_SERVER_CONNECTIVITY:
                    code = 1;
                    break;
                case LOAD_SERVER_CONFIG:
                    code = 3;
                    break;
                case CHECK_LAST_VERSION:
                    code = 4;
                    break;
                case FIND_BEST_INTERFACE:
                    code = 5;
                    break;
                case USER_LOGIN:
                    code = 6;
                    break;
                case USER_LOGOUT:
                    code = 7;
                    break;
                case TEST_REPORT:
                    code = 8;
                    break;
                default:
                    break;
            }

            return code;
        }

        /**
         * Example: fromCode(3) returns LOAD_SERVER_CONFIG, while fromCode(2) returns ERROR because
         * no step uses code 2.
         */
        public static Step fromCode(int c) {
            Step s = ERROR;

            switch (c) {
                case 0:
                    s = CHECK_NETWORK_CONNECTIVITY;
                    break;
                case 1:
                    s = CHECK_SERVER_CONNECTIVITY;
                    break;
                case 3:
                    s = LOAD_SERVER_CONFIG;
                    break;
                case 4:
                    s = CHECK_LAST_VERSION;
                    break;
                case 5:
                    s = FIND_BEST_INTERFACE;
                    break;
                case 6:
                    s = USER_LOGIN;
                    break;
                case 7:
                    s = USER_LOGOUT;
                    break;
                case 8:
                    s = TEST_REPORT;
                    break;
                default:
                    break;
            }

            return s;
        }
    }
}
