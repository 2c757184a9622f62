[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8701/;stream.mp3
Title1=Morning Tunes (128k)
Length1=-1
File2=http://127.0.0.1:8703/;stream.mp3
Title2=City Beat (128k)
Length2=-1
Version=2
