package net.belralia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.belralia.platform.android.AppHarness;
import net.belralia.shared.BiNuException;

import org.junit.Test;

/**
 * RecoverySys's reset decisions, on the running app: errors go to its RecoverySys, the decisions
 * are read from what reaches the stand-in server.
 */
public class RecoveryRulesTest extends AppHarness
{
	/** Reports aCode and returns the reset notification it leads to, after the acknowledged reset's error report. */
	private String resetFor(int aCode)
	{
		server.clearReceived();
		controller().getRecoverySys().onBiNuException(new BiNuException(aCode, "code " + aCode));
		String notify = waitForReceived("RESET_NOTIFY");
		assertEquals("ERROR " + -aCode + " BiNuException | code " + aCode, waitForReceived("ERROR"));
		return notify;
	}

	@Test
	public void errorCodesMapToResetActionAndReason()
	{
		launch();
		// {code, action, reason}; other codes (here -43) reason 10, action 2. All distinct reasons,
		// so none counts as looping.
		int[][] table = { {-144, 4, 8}, {-143, 4, 7}, {-124, 3, 6}, {-123, 3, 5}, {-112, 2, 1}, {-106, 2, 4}, {-105, 2, 3},
			{-7, 2, 2}, {-43, 2, 10} };
		for (int[] row : table)
		{
			assertEquals("code " + row[0], "RESET_NOTIFY " + row[1] + " " + row[2], resetFor(row[0]));
		}
	}

	@Test
	public void sameReasonLoopsOnlyWithinTenSecondsOfTheLastAcceptedReset() throws InterruptedException
	{
		launch();
		resetFor(-105);
		long accepted = System.currentTimeMillis();
		while (System.currentTimeMillis() < accepted + 10200)
		{
			idle();
			Thread.sleep(100);
		}
		resetFor(-105);
		server.clearReceived();
		controller().getRecoverySys().onBiNuException(new BiNuException(-105));
		waitUntil("error screen", () -> ui().isDisplayingError());
		assertTrue(server.received().stream().noneMatch(l -> l.startsWith("RESET_NOTIFY")));
	}
}
