/*
 * Defines the steps of a diagnosis run and the status of a step, each constant carrying an integer
 * code. toCode and fromCode translate through explicit switches rather than the stored code. A
 * constant added to either enum therefore needs a case in both switches as well as its constructor
 * argument, or it falls back to ERROR and -1.
 */
package com.calbelix.diagnosis;

public class Diagnosis {

	public static enum Step {
		ERROR(-1), CHECK_NETWORK_CONNECTIVITY(0), CHECK_SERVER_CONNECTIVITY(1), LOAD_SERVER_CONFIG(
				3), CHECK_LAST_VERSION(4), FIND_BEST_INTERFACE(5), USER_LOGIN(6), USER_LOGOUT(7), TEST_REPORT(
				8);

		/**
		 * Gives the same value as step.getCode(); ERROR reaches the default branch and keeps -1,
		 * and a null step throws NullPointerException at the switch.
		 */
		public static int toCode(Step step) {
			int code = ERROR.code;
			switch (step) {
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
		 * Any code without a case maps to ERROR, including 2, which no step uses: fromCode(2)
		 * returns ERROR.
		 */
		public static Step fromCode(int code) {
			Step step = ERROR;
			switch (code) {
			case 0:
				step = CHECK_NETWORK_CONNECTIVITY;
				break;
			case 1:
				step = CHECK_SERVER_CONNECTIVITY;
				break;
			case 3:
				step = LOAD_SERVER_CONFIG;
				break;
			case 4:
				step = CHECK_LAST_VERSION;
				break;
			case 5:
				step = FIND_BEST_INTERFACE;
				break;
			case 6:
				step = USER_LOGIN;
				break;
			case 7:
				step = USER_LOGOUT;
				break;
			case 8:
				step = TEST_REPORT;
				break;
			default:
				break;
			}
			return step;
		}

		private int code = 0;

		private Step(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

	}

	public static enum Status {
		ERROR(-1), DOING(0), FAILED(1), SUCCESS(2);

		/**
		 * As in Step, the result equals status.getCode(), and a null status throws at the switch.
		 */
		public static int toCode(Status status) {
			int code = ERROR.code;
			switch (status) {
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
		 * Codes outside 0 to 2 map to ERROR, e.g. fromCode(5) returns ERROR.
		 */
		public static Status fromCode(int code) {
			Status status = ERROR;
			switch (code) {
			case 0:
				status = DOING;
				break;
			case 1:
				status = FAILED;
				break;
			case 2:
				status = SUCCESS;
				break;
			default:
				break;
			}
			return status;
		}

		private int code = 0;

		private Status(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

	}

}
