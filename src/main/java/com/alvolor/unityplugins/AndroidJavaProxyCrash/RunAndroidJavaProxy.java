package com.alvolor.unityplugins.AndroidJavaProxyCrash;

//Reproduces an AndroidJavaProxy threading issue: the callback is invoked from several threads at once.
public class RunAndroidJavaProxy{
//InvokeCallback reproduces the issue.
//InvokeCallbackAsWorkaround is the workaround.

	public static void InvokeCallbackAsWorkaround(MyCallback someMethodToInvoke)
	{
		//Call the function directly instead of creating extra threads.

		someMethodToInvoke.Foo();
	}

	/**
	 * Starts 32 threads that call Foo at the same time, then joins them all. An interrupt only
	 * skips waiting on that one thread.
	 */
	public static void InvokeCallback(final MyCallback someMethodToInvoke){
		//using a fixed number of threads for this example.
		int numberOfOperations = 32;
		Thread[] threads = new Thread[numberOfOperations];
		//Start method calls on different threads
		for(int i=0;i<numberOfOperations;i++){
			threads[i] = new Thread(new Runnable() {
				public void run() { someMethodToInvoke.Foo(); }});
		}

		//Start threads
		for(int i=0;i<numberOfOperations;i++){
			threads[i].start();
		}

        //wait for threads to finish
         for(int i=0;i<numberOfOperations;i++){
         	try{
         		threads[i].join();
			} catch (InterruptedException e) {
         		e.printStackTrace();
			}
		}

	}
}
