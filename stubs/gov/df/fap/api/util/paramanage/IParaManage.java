package gov.df.fap.api.util.paramanage;

/**
 * Stand-in for the platform's parameter management service (bean "sys.paraManBO"); the code
 * injects it and calls none of its operations.
 */
public interface IParaManage {
}
