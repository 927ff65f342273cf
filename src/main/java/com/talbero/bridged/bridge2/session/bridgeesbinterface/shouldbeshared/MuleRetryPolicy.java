package com.talbero.bridged.bridge2.session.bridgeesbinterface.shouldbeshared;

import org.mule.api.retry.RetryPolicy;
import org.mule.retry.PolicyStatus;
import org.mule.retry.policies.AbstractPolicyTemplate;

/**
 * Implements a bean that can be used (once configured as part of the Mule server) to create a retry policy object
 * for connection configuration grabbing.
 */
public class MuleRetryPolicy extends AbstractPolicyTemplate
{
    /**
     * A retry policy for bridge to ecn4 connection failures.
     */
    protected static class Ecn4RetryPolicy implements RetryPolicy
    {
        private int _maxRetryCount;
        private final long _frequency;

        protected Ecn4RetryPolicy(int inMaxRetryCount, long inFrequency)
        {
            _maxRetryCount = inMaxRetryCount;
            _frequency = inFrequency;
        }

        @Override
        public PolicyStatus applyPolicy(Throwable inCause)
        {
            // A count of -1 means retry forever, sleeping the frequency in milliseconds before
            // each attempt.
            if (_maxRetryCount == -1)
            {
                try
                {
                    Thread.sleep(_frequency);
                }
                catch (InterruptedException inE)
                {
                    // An interrupt stops the retries, and the thread keeps its interrupt status.
                    Thread.currentThread().interrupt();
                    return PolicyStatus.policyExhausted(inE);
                }

                return PolicyStatus.policyOk();
            }
            else if (_maxRetryCount == 0)
            {
                return PolicyStatus.policyExhausted(inCause);
            }
            else
            {
                try
                {
                    _maxRetryCount--;
                    Thread.sleep(_frequency);
                }
                catch (InterruptedException inE)
                {
                    // An interrupt stops the retries, and the thread keeps its interrupt status.
                    Thread.currentThread().interrupt();
                    return PolicyStatus.policyExhausted(inE);
                }

                return PolicyStatus.policyOk();
            }
        }
    }

    /**
     * Will generate new retry policies on the same template based on the configuration parameters.
     * @return RetryPolicy
     */
    @Override
    public RetryPolicy createRetryInstance()
    {
        // Each call makes a fresh policy starting from the configured count, so separate retry
        // runs don't share one budget.
        return new Ecn4RetryPolicy(_maxRetryCount, _frequency);
    }

    public int getMaxRetryCount()
    {
        return _maxRetryCount;
    }

    public void setMaxRetryCount(int inMaxRetryCount)
    {
        _maxRetryCount = inMaxRetryCount;
    }

    public long getFrequency()
    {
        return _frequency;
    }

    public void setFrequency(long inFrequency)
    {
        _frequency = inFrequency;
    }

    private int _maxRetryCount;
    private long _frequency;
}
